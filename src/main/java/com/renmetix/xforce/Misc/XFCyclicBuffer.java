/*
 * Fixed-size ring of timestamped log entries that, once full, overwrites the oldest entry on each
 * add. first is the slot of the oldest entry, last the next slot to write, and numElems the count;
 * get(i) reads by age, get() removes the oldest, and toString prints all entries from oldest to
 * newest.
 */
package com.renmetix.xforce.Misc;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XFCyclicBuffer {
    public class LogEntry
    {
        final String tag;
        final int level;
        final String entry;
        final String timestamp;

        private LogEntry(String tag, int level, String entry, String timestamp)
        {
            this.tag = tag;
            this.level = level;
            this.entry = entry;
            this.timestamp = timestamp;
        }
    }

    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    int maxSize;
    LogEntry[] entries;
    int first;
    int last;
    int numElems;

    /**
     * Allocates a cyclic buffer of size <code>maxSize</code>.
     *
     * @param maxSize
     *            The maximum size of the buffer.
     * @throws IllegalArgumentException
     *             If <code>maxSize</code> is not a positive integer.
     */
    public XFCyclicBuffer(int maxSize) throws IllegalArgumentException {
        if (maxSize < 1) {
            throw new IllegalArgumentException("The maxSize argument (" + maxSize
                    + ") is not a positive integer.");
        }
        this.maxSize = maxSize;
        this.entries = new LogEntry[maxSize];
        this.first = 0;
        this.last = 0;
        this.numElems = 0;
    }



    public void add(String tag, int level, String entry)
    {
        // Timestamp is time of day with milliseconds only, no date.
        LogEntry logEntry = new LogEntry(tag,level,entry,simpleDateFormat.format(new Date()));

        if (last > entries.length)
            last = 0;
        entries[last] = logEntry;

        ++last;
        if (last == maxSize)
            last = 0;

        // When full, first moves with last: with maxSize 3, after four adds first is 1, last is 1,
        // and get(0) returns the second entry added.
        if (numElems < maxSize)
            numElems++;
        else
        {
            ++first;
            if (first == maxSize)
                first = 0;
        }
    }

    public LogEntry get(int i)
    {
        if (i < 0 || i >= numElems)
            return null;
        // Modulo wraps past the array end, e.g. first 2, i 1 and maxSize 3 read slot 0.
        return entries[(first + i) % maxSize];
    }

    public int getMaxSize() {
        return this.maxSize;
    }

    /**
     * Removes and returns the oldest entry, clearing its slot; returns null when empty and never
     * moves last.
     */
    public LogEntry get() {
        LogEntry ret = null;
        if (numElems > 0) {
            --numElems;
            ret = entries[first];
            entries[first] = null;
            ++first;
            if (first == maxSize)
                first = 0;

        }
        return ret;
    }

    public int length() {
        return numElems;
    }

    @Override
    public String toString() {
        // The capacity is only an initial size hint; the buffer grows as lines are appended.
        StringBuffer sbuf = new StringBuffer(numElems);
        for (int i = 0; i < numElems; i++) {
            LogEntry entry = get(i);
            // Each line reads "[time-tag/level] text".
            sbuf.append("[" + entry.timestamp + "-" + entry.tag + "/" + entry.level + "] " + entry.entry + "\n");
        }
        return sbuf.toString();
    }
}
