package kd.swc.pcs.business.costallot.vo;

/**
 * The check of one payroll task before its allotment details are generated: whether it failed,
 * why, and a code ("1" = the task's cost set-up changed since its details were generated).
 */
public class CostAllotValidateResult {

    /** The task's cost set-up changed after its details were generated. */
    public static final String CODE_SETUP_CHANGED = "1";

    /**
     * True means failed. Only fail sets it, and nothing here clears it.
     */
    private boolean flag;
    private String message;
    private String code;

    public boolean isFlag() {
        return flag;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /** Marks the check failed with the message. */
    public void fail(String message) {
        // A later failure replaces the message, and the flag stays true.
        this.flag = true;
        this.message = message;
    }
}
