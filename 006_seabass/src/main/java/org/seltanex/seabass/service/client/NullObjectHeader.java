package org.seltanex.seabass.service.client;

/**
 * 空っぽのヘッダー情報.
 */
class NullObjectHeader {
}
