/*
 * Wraps a decoder result as its barcode text, and narrows an array of decoder results to those
 * whose whole text matches a regular expression.
 */
package com.honeywell.swiftdecoderwedge.utils;

import com.honeywell.barcode.HSMDecodeResult;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class BarcodeResult {

    private String barcodeData;

    public BarcodeResult(HSMDecodeResult hsmDecodeResult) {
        this.barcodeData = hsmDecodeResult.getBarcodeData();
    }

    public static HSMDecodeResult[] filterByPattern(String pattern, HSMDecodeResult[] decodedResults) {
        ArrayList<HSMDecodeResult> matchedResults = new ArrayList<>();

        for (HSMDecodeResult result : decodedResults) {
            // Pattern.matches needs the entire text to match, so "\d+" keeps "123" but drops
            // "A123"; the pattern is recompiled for each element.
            if (Pattern.matches(pattern, result.getBarcodeData())) {
                matchedResults.add(result);
            }
        }

        HSMDecodeResult[] matchedResultsArray = matchedResults.toArray(new HSMDecodeResult[0]);

        if (matchedResultsArray.length > 0) {
            return matchedResultsArray;
        }
        // Returns null rather than an empty array when nothing matches, so callers must check for
        // null.
        return null;
    }

    @Override
    public String toString() {
        return barcodeData;
    }
}
