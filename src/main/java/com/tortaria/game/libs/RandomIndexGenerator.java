package com.tortaria.game.libs;

import java.util.ArrayList;
import java.util.Collections;

public class RandomIndexGenerator {
    /**
     * Generate the indices 0 to n-1 in random order.
     * @param n Number of indices.
     * @return A new list holding each index once.
     */
    public static ArrayList<Integer> generate(int n) {
        ArrayList<Integer> indices = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        return indices;
    }
}
