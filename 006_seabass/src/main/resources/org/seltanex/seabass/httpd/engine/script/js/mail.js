// mail.js : メール送信.
