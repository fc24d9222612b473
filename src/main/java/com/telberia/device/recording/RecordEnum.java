package com.telberia.device.recording;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <h1>RecordEnum</h1> Enum which stock words or group of words to list the action to perform after
 * an audio recording
 */
@Keep
public enum RecordEnum {

    //Stock words and their list of dysphony to be recognize from android API recording service
    GET_BATTERY(new String[]{"battery", "butterley", "buttery", "butter", "best free", "but really", "battle live", "eleven", "birthday", "entry"}),
    GET_HEAT_LEVEL(new String[]{"interval", "liver", "IT", "hitler", "weather", "sheet", "shit", "heat",
            "hit", "it", "eat", "beat", "neat", "bit", "if", "feet", "8th", "eight"}),
    SET_HEAT_LEVEL_DOWN(new String[]{"down", "them", "done", "indian"}),
    SET_HEAT_LEVEL_UP(new String[]{"up", "a", "heater", "hitler", "weather", "hope", "hop", "helped", "hub"}),

    INVALID_RECORD(new String[]{});

    /**
     * One entry per constructor argument. Every constant passes a single array, so the list has
     * size 1. INVALID_RECORD's empty group can never match.
     */
    private ArrayList<String[]> words = new ArrayList<>();

    RecordEnum(String[]... s) {
        words.addAll(Arrays.asList(s));
    }

    /**
     * True only if some listed word occurs as a substring of text and every group also has an
     * exact whole-token match, with group positions in non-decreasing order. A group's position is
     * that of its last word (in array order) found as a token.
     */
    public static boolean doesContain(String text, RecordEnum stateRecord) {

        // init List
        int[] positions = new int[stateRecord.words.size()];
        Arrays.fill(positions, -1);

        boolean validate1 = false;
        boolean validate2 = false;

        for (int i = 0; i < stateRecord.getWords().size(); i++) {
            for (int j = 0; j < stateRecord.getWords().get(i).length; j++) {
                if (text.contains(stateRecord.getWords().get(i)[j])) {
                    validate1 = true;

                    // Tokens are split on single spaces and compared with equals, so case and
                    // attached punctuation must match exactly. "battery." passes the substring
                    // test above but not this one.
                    String[] textOnly = text.split(" ");

                    for (int k = 0; k < textOnly.length; k++) {
                        if (textOnly[k].equals(stateRecord.getWords().get(i)[j])) {
                            positions[i] = k;
                            break;
                        }
                    }
                }
            }
        }

        // every group must be found, in order
        if (positions.length > 1) {
            for (int i = 0; i < positions.length - 1; i++) {
                if (positions[i] == -1) {
                    validate2 = false;
                    break;
                } else if (positions[i] <= positions[i + 1]) {
                    validate2 = true;
                } else {
                    validate2 = false;
                    break;
                }
            }
        } else {
            // With one group, the answer depends only on that group having a whole-token match.
            validate2 = positions[0] != -1;
        }

        return validate1 && validate2;

    }

    /**
     * Method return if recognition text from android Speech service contains a string of the list
     * corresponding to the action that the device has to perform.
     *
     * @param stockString string to recognize.
     * @param array       list compare to the string.
     * @return true or false.
     */
    public static boolean doesContainAWord(String stockString, String[] array) {
        // Matching is by substring, so a short entry such as "a" matches any text holding that
        // letter. An empty array gives false.
        for (int i = 0; i < array.length; i++) {
            if (stockString.contains(array[i])) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<String[]> getWords() {
        return words;
    }
}
