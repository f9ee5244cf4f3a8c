/*
 * Maps each currency to one locale that uses it, built once when the class loads, and uses that
 * locale to render the symbol for a currency code.
 */
package com.elmevo.utils;

import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class CurrencyUtils {

    public static String tag = "CurrencyUtils";

    /**
     * Ordered by ISO code; a later locale with the same currency replaces the earlier one, so the
     * last in getAvailableLocales() order wins.
     */
    public static SortedMap<Currency,Locale> localeByCurrency = new TreeMap<Currency,Locale>(
            new Comparator<Currency>() {
                public int compare(Currency c1, Currency c2) {
                    return c1.getCurrencyCode().compareTo(c2.getCurrencyCode());
                }});

    static{
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                Currency currency = Currency.getInstance(locale);
                localeByCurrency.put(currency, locale);
            } catch (Exception e) {
                // locales without a currency are skipped
                e.getMessage();
            }
        }
    }

    public static String getCurrencySymbol(String currencyCode){
        // An unknown code makes Currency.getInstance throw IllegalArgumentException.
        Currency currency = Currency.getInstance(currencyCode);
        Locale locale = localeByCurrency.get(currency);
        return currency.getSymbol(locale);
    }
}
