/*
 * Two string helpers: a syntax check for search queries built on Lucene's classic query parser,
 * and a character shuffle driven by one shared SecureRandom.
 */
package com.zalnetor.commons.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;

/**
 * String checks and transformations shared by the services.
 */
public class StringUtil {

    /**
     * Created once for the class and reused by every shuffle.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * True for a non-blank query that parses as search query syntax (the syntax of Elasticsearch's
     * query_string), e.g. "description:meter*"; false for blank input or an unbalanced quote or
     * parenthesis.
     */
    public static boolean isValidElasticsearchQuery(String query) {
        if (StringUtils.isBlank(query)) {
            return false;
        }
        try {
            // "_all" is only the field for terms without a prefix; parsing checks syntax alone, so
            // a query naming a field that does not exist still returns true.
            QueryParser parser = new QueryParser("_all", new StandardAnalyzer());
            // Without this, a term starting with * or ?, such as "description:*meter", would throw
            // ParseException and be reported invalid.
            parser.setAllowLeadingWildcard(true);
            parser.parse(query);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * The same characters in random order.
     */
    public static String shuffle(String text) {
        // Null text throws NullPointerException at toCharArray; empty text gives an empty string.
        List<Character> characters = new ArrayList<>();
        for (char c : text.toCharArray()) {
            characters.add(c);
        }
        Collections.shuffle(characters, SECURE_RANDOM);
        StringBuilder builder = new StringBuilder();
        characters.forEach(builder::append);
        return builder.toString();
    }
}
