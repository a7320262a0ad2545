/*
 * Lists the metrics' events, each with a fixed eventCode grouped in tens by prefix; unlike
 * ordinal(), the code does not depend on declaration order. Each constant is a single object in
 * the process, so id and obj are state shared by every user of that constant.
 */
package com.elnonex.motioncommon;

/**
 * The events the metrics report. eventCode is what the CSV rows record.
 */
public enum Event {
    AC_IGNORE(0), AC_UNKNOWN(1), AC_SS_UNKNOWN(2),
    AC_SB_UNKNOWN(10), AC_SB_NOTMOVING(11), AC_SB_MOVINGINCAR(12), AC_SB_MOVINGOUTSIDE(13), AC_SB_TAPPING(14),
    AC_NOTMOVING(20), AC_HIGH_VAR(21), AC_MAYBE_MOVING_INCAR(22), AC_SIM_MAYBE_MOVING_INCAR(23),
    AC_VELCHANGE(30), AC_NOVELCHANGE(31), AC_M6NOTMOVING(32), AC_M6HIGH_VAR(33), AC_STATIONARY(34),
    AC_CONSEC_STATIONARY(35), AC_REPVECTOR(36), AC_NO_REPVECTOR(37), AC_VARVEL_RATIO(38),
    ACW_BUMPS(40), ACW_SHAKING(41), ACW_SLOWWALKING(42),
    LS_MOVINGFAST(50), GR_CHANGED(60),
    AGF_STEADY(70), AGF_UNSTEADY(71), AGF_CORNERING(72), AGF_CORNERING_SHORT(73), AGF_HARD_CORNERING(74),
    AGF_HARD_CORNERING_SHORT(75), AGF_HARDBBRAKE(76), AGF_RAPIDCHANGEINSPEED(77), AGF_FORWARD(78),
    AGF_BACKWARD(79), AGF_NEWLEVEL(80);

    /**
     * AC_IGNORE's 0 stands for no event, which MotionExample's print skips.
     */
    public final int eventCode;
    private int id;
    private Object obj;

    Event(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getCode() {
        return eventCode;
    }

    /** Kept on the shared constant, so the next setId replaces it. */
    public void setId(int id) {
        this.id = id;
    }

    /** Kept on the shared constant, so the next setObj replaces it. */
    public void setObj(Object obj) {
        this.obj = obj;
    }
}
