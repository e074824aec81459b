/*
 * Builds a bundle of card effects from a string key: a hint count, a list of short hint type
 * codes, a tone-hint flag, a time bonus, defence and attack fractions, and an hp-recovery flag.
 * getInstance creates a fresh object whose fields start at zero, false or an empty list, then sets
 * only the fields the matching case names. Callers read the result through the getters, so the
 * combination of fields is the only record of which key produced it.
 */
package com.tortaria.game.models;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class CardAbility {
    /**
     * Defaults to 0, meaning no hints; keys 23, 32, 33, 34, 35 and candle_debug set it to -1, so a
     * reader of getHintCount must expect a negative value as well as 0 to 3.
     */
    private int hintCount = 0;
    /**
     * Created per instance, so each getInstance call gets its own list; keys that grant the full
     * set add the same six codes in the order d, r, b, g, a, m.
     */
    private ArrayList<String> hintKkTypes = new ArrayList<>();
    private boolean hintTone = false;
    /**
     * Only keys 4, 11 and 18 set this, to 5, 10 and 15 respectively.
     */
    private float timeBonus = 0f;
    /**
     * Set to 0.2 by keys 7 and 19, 0.35 by key 20, and 0.5 by keys 14 and 21.
     */
    private float def = 0f;
    /**
     * Set to 0.2 by key 16, 0.5 by keys 15 and 17, and 1 by key 22.
     */
    private float atk = 0f;
    private boolean hpRecover = false;

    public int getHintCount() {
        return hintCount;
    }

    /**
     * Returns the instance's own list rather than a copy, so anything a caller adds or removes
     * changes this ability.
     */
    public ArrayList<String> getHintKkTypes() {
        return hintKkTypes;
    }

    public boolean isHintTone() {
        return hintTone;
    }

    public float getTimeBonus() {
        return timeBonus;
    }

    public float getDef() {
        return def;
    }

    public float getAtk() {
        return atk;
    }

    public boolean isHpRecover() {
        return hpRecover;
    }

    /**
     * The switch compares the key with String.equals, so matching is exact and case-sensitive, and
     * a null key throws NullPointerException. A key with no case, such as "0" or "36", falls
     * through with no default branch and yields an ability whose fields all keep their defaults.
     * For example, "13" gives hintCount 2 and the list [b, g], with every other field unchanged.
     */
    public static @NotNull CardAbility getInstance(@NotNull String key) {
        final var ability = new CardAbility();

        // Every case ends in break; dropping one would let the next case run too, adding its codes
        // and overwriting its fields.
        switch (key) {
            case "1":
                ability.hintCount = 1;
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                break;
            case "2":
                ability.hintCount = 1;
                ability.hintKkTypes.add("r");
                break;
            case "3":
                ability.hintCount = 1;
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                break;
            case "4":
                ability.timeBonus = 5f;
                break;
            case "5":
                ability.hintCount = 1;
                ability.hintTone = true;
                break;
            case "6":
                ability.hintCount = 2;
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                break;
            case "7":
                ability.def = 0.2f;
                break;
            case "8":
                ability.hpRecover = true;
                break;
            case "9":
                ability.hintCount = 2;
                ability.hintKkTypes.add("r");
                break;


            case "10":
                ability.hintCount = 1;
                ability.hintKkTypes.add("m");
                break;
            case "11":
                ability.timeBonus = 10f;
                break;
            case "12":
                ability.hintCount = 2;
                ability.hintTone = true;
                break;
            case "13":
                ability.hintCount = 2;
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                break;
            case "14":
                ability.def = 0.5f;
                break;
            case "15":
                ability.atk = 0.5f;
                break;
            case "16":
                ability.atk = 0.2f;
                break;
            case "17":
                ability.atk = 0.5f;
                break;
            case "18":
                ability.timeBonus = 15f;
                break;
            case "19":
                ability.def = 0.2f;
                break;


            case "20":
                ability.def = 0.35f;
                break;
            case "21":
                ability.def = 0.5f;
                break;
            case "22":
                ability.atk = 1f;
                break;
            case "23":
                ability.hintCount = -1;
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                break;
            case "24":
                ability.hintCount = 3;
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                break;
            case "25":
                ability.hintCount = 3;
                ability.hintKkTypes.add("g");
                break;
            case "26":
                ability.hintCount = 2;
                ability.hintKkTypes.add("a");
                break;
            case "27":
                ability.hintCount = 3;
                ability.hintKkTypes.add("r");
                break;
            case "28":
                ability.hintCount = 3;
                ability.hintTone = true;
                break;
            case "29":
                ability.hintCount = 3;
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                break;

            case "30":
                ability.hintCount = 2;
                ability.hintKkTypes.add("m");
                break;
            case "31":
                ability.hintCount = 3;
                ability.hintKkTypes.add("m");
                break;
            case "32":
                ability.hintCount = -1;
                ability.hintTone = true;
                break;
            case "33":
                ability.hintCount = -1;
                ability.hintKkTypes.add("r");
                break;
            case "34":
                ability.hintCount = -1;
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                break;
            case "35":
                ability.hintCount = -1;
                ability.hintKkTypes.add("m");
                break;
            // The two candle keys combine the full code list with the tone flag; they differ only
            // in hintCount, which is 1 for candle and -1 for candle_debug.
            case "candle":
                ability.hintCount = 1;
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                ability.hintTone = true;
                break;
            case "candle_debug":
                ability.hintCount = -1;
                ability.hintKkTypes.add("d");
                ability.hintKkTypes.add("r");
                ability.hintKkTypes.add("b");
                ability.hintKkTypes.add("g");
                ability.hintKkTypes.add("a");
                ability.hintKkTypes.add("m");
                ability.hintTone = true;
                break;
        }

        // Always a newly built object, never null and never shared between calls.
        return ability;
    }
}
