package org.seltanex.seabass.service.client;

/**
 * パラメータとかで送信するオブジェクトを空っぽ対応.
 */
class NullObjectParam {
}
