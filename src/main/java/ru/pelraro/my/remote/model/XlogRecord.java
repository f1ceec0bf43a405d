/*
 * Describes one log entry whose equality and hash depend only on pid and sha. Records that differ
 * only in action or xid therefore compare equal and collapse into one entry in hash-based
 * collections.
 */
package ru.pelraro.my.remote.model;

public class XlogRecord {
    
    public Xlog.Action action;
    
    public long pid;
    
    public String sha;
    
    public String xid;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit pid into an int by XORing its high and low halves. For pid 5 and a null
        // sha the result is 31*(31+5)+0 = 1116.
        result = prime * result + (int) (pid ^ (pid >>> 32));
        result = prime * result + ((sha == null) ? 0 : sha.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        XlogRecord other = (XlogRecord) obj;
        if (pid != other.pid)
            return false;
        if (sha == null) {
            if (other.sha != null)
                return false;
        } else if (!sha.equals(other.sha))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return String.valueOf(pid);
    }
}
