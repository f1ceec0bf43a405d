/*
 * Groups one page of a log response: two lists of XlogRecord, the identifiers for requesting the
 * next page, an ExistAction value and a hasSleep flag. toString prints every field, and because
 * XlogRecord.toString yields only the pid, each list shows as a list of pids.
 */
package ru.pelraro.my.remote.model;

import java.util.ArrayList;

public class Xlog {

        public enum Action {
            ADD,
            DELETE
        }
         
        public enum ExistAction {
            NONE, 
            DROP, 
            EXTEND };
            
    public ArrayList<XlogRecord> albumChange;
    
    public ArrayList<XlogRecord> albumContent;
    
    /**
     * Идентификатор следующего запроса
     */
    public String nextReqXid;
    
    /**
     * Следующая страница лога.
     */
    public String nextReqPid;
    
    public ExistAction    existAction;
    
    public boolean hasSleep;
    
    public Xlog() {
    }
    
    @Override
    public String toString() {
        return "Xlog [albumChange=" + albumChange + ", albumContent="
                + albumContent + ", nextReqXid=" + nextReqXid
                + ", nextReqPid=" + nextReqPid 
                + ", existAction=" + existAction + ", hasSleep=" + hasSleep + "]";
    }
    
    
}
