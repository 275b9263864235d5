// http_client.js : HTTPクライアント.
