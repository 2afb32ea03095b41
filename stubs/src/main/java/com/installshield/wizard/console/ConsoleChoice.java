// Stand-in for the installer host's console choice (com.installshield.wizard.console.ConsoleChoice): numbered options, one or several chosen by number.
package com.installshield.wizard.console;

import com.installshield.util.TTYDisplay;

import java.util.Arrays;

public class ConsoleChoice {

    private String[] options = new String[0];
    private boolean[] selected = new boolean[0];
    private boolean multiSelect;

    public ConsoleChoice() {
    }

    public ConsoleChoice(String[] options) {
        setOptions(options);
    }

    public void setOptions(String[] options) {
        this.options = options;
        selected = new boolean[options.length];
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setSelected(int index) {
        if (!multiSelect) {
            Arrays.fill(selected, false);
        }
        selected[index] = true;
    }

    /** The first chosen option, or -1. */
    public int getSelectedIndex() {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                return i;
            }
        }
        return -1;
    }

    /** 1 for each chosen option, 0 for the others. */
    public int[] getSelected() {
        int[] values = new int[selected.length];
        for (int i = 0; i < selected.length; i++) {
            values[i] = selected[i] ? 1 : 0;
        }
        return values;
    }

    /** Lists the options and reads the chosen numbers; an empty answer keeps the marked ones. */
    public void consoleInteraction(TTYDisplay display) {
        for (int i = 0; i < options.length; i++) {
            display.print("[" + (selected[i] ? "x" : " ") + "] " + (i + 1) + " - " + options[i]);
            display.printLine();
        }
        String answer = display.prompt(multiSelect ? "Numbers of your choices, separated by commas: " : "Number of your choice: ").trim();
        if (answer.isEmpty()) {
            return;
        }
        Arrays.fill(selected, false);
        for (String number : answer.split("[,\\s]+")) {
            setSelected(Integer.parseInt(number) - 1);
        }
    }
}
