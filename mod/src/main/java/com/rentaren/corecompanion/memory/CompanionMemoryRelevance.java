/*
 * Ranks text candidates by how much of a query's weighted vocabulary they contain. Query and
 * candidates are tokenized the same way, each query token weighs its length capped at 8, and a
 * candidate scores the share of query weight it matches; candidates below 0.34 are dropped.
 * topMatches returns the surviving texts and rankedIndexes their positions as strings, both best
 * first.
 */
package com.rentaren.corecompanion.memory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

final class CompanionMemoryRelevance {
    private static final double MIN_SCORE = 0.34;
    private static final int MIN_TOKEN_LENGTH = 3;
    private static final int MIN_PREFIX_MATCH_LENGTH = 4;
    private static final int MAX_TOKEN_WEIGHT = 8;
    private static final Set<String> STOPWORDS = Set.of(
        "the", "and", "but", "for", "with", "that", "this", "then", "than", "there", "their",
        "you", "your", "yours", "our", "ours", "was", "were", "are", "been", "being", "did",
        "does", "done", "doing", "have", "has", "had", "having", "what", "when", "where", "who",
        "whom", "how", "why", "which", "about", "from", "into", "onto", "over", "under", "just",
        "some", "any", "all", "not", "can", "could", "would", "should", "will", "shall", "may",
        "might", "must", "get", "got", "put", "let", "like", "one", "two", "back", "out", "off",
        "his", "her", "she", "him", "they", "them", "its", "yes", "remember", "remembered",
        "recall", "think", "thinking", "know", "time", "once", "ago"
    );

    private CompanionMemoryRelevance() {}

    static List<String> topMatches(String query, List<String> candidates, int limit) {
        return rank(query, candidates, limit, Scored::text);
    }

    static List<String> rankedIndexes(String query, List<String> candidates, int limit) {
        return rank(query, candidates, limit, scored -> String.valueOf(scored.index()));
    }

    /**
     * Null or empty candidates, a non-positive limit, or a query with no usable tokens all give an
     * empty list. Score ties put later candidates first. The query "where did we find diamonds"
     * keeps find and diamonds (weight 4 + 8 = 12), so "Found diamond ore" matches only diamonds
     * and scores 8/12 ≈ 0.67.
     */
    private static <T> List<T> rank(String query, List<String> candidates, int limit, Function<Scored, T> projection) {
        List<T> results = new ArrayList<>();
        if (candidates == null || candidates.isEmpty() || limit <= 0) {
            return results;
        }

        Set<String> queryTokens = tokenize(query);
        double totalWeight = totalWeight(queryTokens);
        if (totalWeight <= 0) {
            return results;
        }

        List<Scored> scored = new ArrayList<>();
        for (int index = 0; index < candidates.size(); index++) {
            String candidate = candidates.get(index);
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            double score = score(queryTokens, totalWeight, candidate);
            if (score >= MIN_SCORE) {
                scored.add(new Scored(index, candidate, score));
            }
        }

        scored.sort(Comparator.comparingDouble(Scored::score).reversed()
            .thenComparing(Comparator.comparingInt(Scored::index).reversed()));
        for (Scored hit : scored) {
            if (results.size() >= limit) {
                break;
            }
            results.add(projection.apply(hit));
        }
        return results;
    }

    private static double score(Set<String> queryTokens, double totalWeight, String candidate) {
        Set<String> candidateTokens = tokenize(candidate);
        if (candidateTokens.isEmpty()) {
            return 0.0;
        }

        // Each query token counts once however many candidate tokens it matches, so the score
        // stays between 0 and 1.
        double matched = 0.0;
        for (String queryToken : queryTokens) {
            if (containsMatch(candidateTokens, queryToken)) {
                matched += weight(queryToken);
            }
        }
        return matched / totalWeight;
    }

    private static boolean containsMatch(Set<String> candidateTokens, String queryToken) {
        for (String candidateToken : candidateTokens) {
            if (tokensMatch(queryToken, candidateToken)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Equal tokens always match; otherwise both need at least 4 characters and one must be a
     * prefix of the other, so "diamond" matches "diamonds" but "ore" matches only "ore".
     */
    private static boolean tokensMatch(String a, String b) {
        if (a.equals(b)) {
            return true;
        }
        if (a.length() < MIN_PREFIX_MATCH_LENGTH || b.length() < MIN_PREFIX_MATCH_LENGTH) {
            return false;
        }
        return a.startsWith(b) || b.startsWith(a);
    }

    private static double totalWeight(Set<String> tokens) {
        double total = 0.0;
        for (String token : tokens) {
            total += weight(token);
        }
        return total;
    }

    /**
     * Longer words count more, up to 8, so "diamonds" and "enchantments" both weigh 8.
     */
    private static double weight(String token) {
        return Math.min(token.length(), MAX_TOKEN_WEIGHT);
    }

    /**
     * Splitting on anything outside a-z and 0-9 drops accented and non-Latin letters; tokens
     * shorter than 3 or in STOPWORDS are discarded, and each kept token appears once in first-seen
     * order.
     */
    private static Set<String> tokenize(String text) {
        Set<String> tokens = new LinkedHashSet<>();
        if (text == null || text.isBlank()) {
            return tokens;
        }
        for (String raw : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (raw.length() >= MIN_TOKEN_LENGTH && !STOPWORDS.contains(raw)) {
                tokens.add(raw);
            }
        }
        return tokens;
    }

    private record Scored(int index, String text, double score) {}
}
