/*
 * Shares one import run's progress between threads: volatile fields and atomic counters make each
 * thread's writes visible to the other.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The state an import shares between the thread reading the file and the one saving its rows:
 * the queue of read rows (column index -> text), whether reading has ended, the counts and the
 * lines that failed.
 */
public class CostCfgImportConfig {

    private CostCfgImportParamEntity costCfgImportParamEntity;
    private volatile int totalRows;
    /**
     * Unbounded, so adding a read row never blocks the reading thread; a thread taking rows blocks
     * only while the queue is empty.
     */
    private final LinkedBlockingQueue<Map<Integer, String>> dataQueues = new LinkedBlockingQueue<>();
    /**
     * Volatile so the saving thread sees the end of reading as soon as the reading thread sets it.
     */
    private volatile boolean resolveEnd;
    /**
     * Atomic so concurrent adds lose no updates: two threads each adding 5 from 0 leave 10.
     */
    private final AtomicInteger dealRows = new AtomicInteger();
    private final AtomicInteger saveExcelRows = new AtomicInteger();
    /**
     * Single calls are synchronized, but iterating the returned list needs a lock on the list
     * itself.
     */
    private final List<Map<String, Object>> errorList = Collections.synchronizedList(new ArrayList<>(16));

    public CostCfgImportParamEntity getCostCfgImportParamEntity() {
        return costCfgImportParamEntity;
    }

    public void setCostCfgImportParamEntity(CostCfgImportParamEntity costCfgImportParamEntity) {
        this.costCfgImportParamEntity = costCfgImportParamEntity;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public LinkedBlockingQueue<Map<Integer, String>> getDataQueues() {
        return dataQueues;
    }

    public boolean isResolveEnd() {
        return resolveEnd;
    }

    public void setResolveEnd(boolean resolveEnd) {
        this.resolveEnd = resolveEnd;
    }

    public int getDealRows() {
        return dealRows.get();
    }

    public void addDealRows(int rows) {
        dealRows.addAndGet(rows);
    }

    public int getSaveExcelRows() {
        return saveExcelRows.get();
    }

    public void addSaveExcelRows(int rows) {
        saveExcelRows.addAndGet(rows);
    }

    public List<Map<String, Object>> getErrorList() {
        return errorList;
    }
}
