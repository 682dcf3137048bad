// Stand-in for the vendor library's CostAllocationProgressInfo: the progress of one generation
// run (persons in total, finished, failed; status 2 = ended).
package kd.swc.hsbp.business.costallocation.entity;

import java.io.Serializable;

public class CostAllocationProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int total;
    private int finish;
    private int fail;
    private int status;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
