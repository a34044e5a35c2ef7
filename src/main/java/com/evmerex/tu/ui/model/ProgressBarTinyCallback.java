/*
 * Drives a Swing progress bar and the log from loader callbacks: loadStarted shows and resets the
 * bar, progress, update and set move it, and loadComplete hides it. The inherited name, value and
 * max fields carry the running totals between calls.
 */
package com.evmerex.tu.ui.model;

import com.evmerex.util.TinyCallbackAdapter;

import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows load progress as a 0–100 percentage. progress, update and set are ignored while the bar
 * is hidden.
 */
public class ProgressBarTinyCallback extends TinyCallbackAdapter {
    private Logger log = LoggerFactory.getLogger(getClass());

    private JProgressBar progressBar;

    public ProgressBarTinyCallback(JProgressBar progressBar) {
        this.progressBar = progressBar;
        progressBar.setStringPainted(true);
    }

    @Override
    public void loadStarted(String name) {
        progressBar.setVisible(true);
        progressBar.setValue(0);
        progressBar.setString(name);
        progressBar.setMinimum(0);
        progressBar.setMaximum(100);
        this.name = name;
        this.value = 0;
        // Max starts at 1, so a percentage computed before any max arrives does not divide by
        // zero.
        this.max = 1;
        log.info("Starting {}", name);
    }

    @Override
    public void progress(long value, long max) {
        if (!progressBar.isVisible()) return;

        // A negative max keeps the previous one. A negative value is a step added to the running
        // total and capped at max: with value 40 and max 100, progress(-70, -1) gives min(100,
        // 110) = 100, that is 100%.
        if (max < 0) max = this.max;
        else {
            this.max = max;
        }

        if (value < 0)
            this.value = value = Math.min(this.max, this.value + Math.abs(value));
        else {
            this.value = value;
        }


        // The cast truncates, so 1 of 3 gives 33.
        int pct = (int) (((float) value / (float) max) * 100f);
        log.info("p {} of {} {}%", value, max, pct);
        progressBar.setValue(pct);
        progressBar.setString(name + " " + pct + "%");
    }

    @Override
    public void update(long value) {
        if (!progressBar.isVisible()) return;

        // The argument is always treated as an increment, its sign dropped, and the total is
        // capped at max.
        this.value = value = Math.min(this.max, this.value + Math.abs(value));

        int pct = (int) (((float) value / (float) max) * 100f);
        progressBar.setValue(pct);
        progressBar.setString(name + " " + pct + "%");
        log.info("p {} of {} {}%", value, max, pct);
    }

    @Override
    public void setMax(long max) {
        super.setMax(max);
    }

    @Override
    public void set(long value) {
        if (!progressBar.isVisible()) return;
        // Sets an absolute value, but only the bar position changes: the text keeps the last
        // percentage written.
        this.value = value;
        int pct = (int) (((float) value / (float) max) * 100f);
        progressBar.setValue(pct);
    }

    @Override
    public void loadComplete() {
        progressBar.setVisible(false);
        progressBar.setString("");
        progressBar.setValue(0);
    }
}
