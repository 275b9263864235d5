/*
 * Keeps one process-wide record of the server lifecycle state and of when it last changed, set by
 * Startup and readable anywhere through getInstance. The state starts at NONE with time -1 until
 * the first call to state(int).
 */
package org.seltanex.seabass;

import org.seltanex.util.atomic.AtomicINT;
import org.seltanex.util.atomic.AtomicLONG;

/**
 * シーバスの状態.
 */
public class State {
    
    /** ステート：未定義. **/
    public static final int NONE = -1;
    
    /** ステート：起動中. **/
    public static final int START_UP = 0;
    
    /** ステート：正常起動. **/
    public static final int SUCCESS = 1;
    
    /** ステート：停止中. **/
    public static final int IS_SHUTDOWN = 2;
    
    /** ステート：計画停止. **/
    public static final int PLAN_STOP = 3;

    /** シングルトンインスタンス. **/
    private static final State SNGL = new State();
    
    /** ステータス. **/
    private final AtomicINT state = new AtomicINT(NONE);
    
    /** ステイタス変更時間. **/
    private final AtomicLONG time = new AtomicLONG(-1L);

    /** コンストラクタ. **/
    private State() {
    }
    
    /** インスタンス情報を取得. **/
    public static final State getInstance() {
        return SNGL;
    }
    
    /**
     * ステート情報を変更する.
     * 
     * @param state   変更先のステートを設定.
     */
    public void state(int state) {
        // Stores the state and stamps the current time; any int is accepted, including codes
        // outside the constants.
        this.state.set(state);
        time.set(System.currentTimeMillis());
    }
    
    /**
     * 現在のステート情報を取得.
     * 
     * @return int     現在のステート情報が返されます.
     */
    public int state() {
        return state.get();
    }
    
    /**
     * 状態変更時間を取得.
     * 
     * @return long     状態変更時間.
     */
    public long time() {
        return time.get();
    }
    
    /**
     * 文字列変換.
     * 
     * @return String     文字列変換された値が返されます.
     */
    @Override
    public String toString() {
        return toString(state());
    }
    
    /**
     * 文字列変換.
     * 
     * @param state   変換元のステート情報を設定します.
     * @return String     文字列変換された値が返されます.
     */
    public String toString(int state) {
        // Maps codes -1 to 3 to their labels; any other code, e.g. 7, gives "不明".
        switch(state) {
        case -1: return "未定義";
        case 0: return "起動中";
        case 1: return "正常起動";
        case 2: return "停止中";
        case 3: return "計画停止";
        default: return "不明";
        }
    }
}
