/*
 * Holds one EPG program: its title, its start and stop times, and optional display strings for
 * those times. Nothing is changed after construction because there are no setters.
 */
package com.calnetra.mytv2;

public class EpgProgram {

    private static final String TAG = "EpgProgram";

    private String programTitle;
    private String humanStart;
    private String humanStop;
    private long start;
    private long stop;


    public EpgProgram(String programTitle, long start, long stop) {
        this.programTitle = programTitle;
        this.start = start;
        this.stop = stop;
    }

    /**
     * With the three-argument constructor, both display strings stay null.
     */
    public EpgProgram(String programTitle, long start, long stop, String humanStart, String humanStop) {
        this(programTitle, start, stop);
        this.humanStart = humanStart;
        this.humanStop = humanStop;
    }

    public String getTitle() {
        return programTitle;
    }

    public long getStart() {
        return start;
    }

    public long getStop() {
        return stop;
    }

    public String getHumanStart() {
        return humanStart;
    }

    public String getHumanStop() {
        return humanStop;
    }
}
