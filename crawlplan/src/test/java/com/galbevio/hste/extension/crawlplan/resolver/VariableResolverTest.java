/*
 * Checks how VariableResolver fills {{...}} placeholders from an ExecutionContext that the
 * constructor seeds with two stored results, "plan_variables" and "create". The tests cover
 * context paths, bounded faker values, and fallback lists that take the first usable entry or an
 * indexed one.
 */
package com.galbevio.hste.extension.crawlplan.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galbevio.hste.extension.crawlplan.execution.ExecutionContext;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class VariableResolverTest {

    private final VariableResolver resolver;

    VariableResolverTest() {
        ExecutionContext context = new ExecutionContext();
        context.storeResult("plan_variables", Map.of("token", "t1"));
        context.storeResult("create", Map.of("id", 7, "user", Map.of("name", "Ann")));
        resolver = new VariableResolver(context);
    }

    @Test
    void contextPathsKeepTheirTypeWholeAndJoinAsTextInside() {
        assertEquals("t1", resolver.resolveValue("{{context.plan_variables.token}}"));
        // A lone placeholder keeps the value's type, here the Integer 7, and blanks inside the
        // braces are allowed.
        assertEquals(7, resolver.resolveValue("{{ context.create.$.id }}"));
        assertEquals("/u/Ann/7", resolver.resolveValue("/u/{{context.create.user.name}}/{{context.create.$.id}}"));
        assertEquals("Ann/7", resolver.resolveValue("{{context.create.user.name}}/{{context.create.$.id}}"));
        // Parts inside text that cannot be resolved turn into nothing, whether the result is
        // missing or the namespace is unknown.
        assertEquals("xy", resolver.resolveValue("x{{context.missing.$.id}}y{{other.thing}}"));
        assertNull(resolver.resolveValue("{{context.create.$.nothing}}"));
        assertEquals(Map.of("a", List.of(7, 3), "b", true),
                resolver.resolveValue(Map.of("a", List.of("{{context.create.$.id}}", 3), "b", true)));
    }

    @Test
    void fakerRangesIncludeBothEndsAndRejectBadOnes() {
        Set<Object> seen = new HashSet<>();
        // With 60 draws, the odds of never seeing one of the three values are below one in ten
        // billion, so the set check is stable.
        for (int i = 0; i < 60; i++) {
            seen.add(resolver.resolveValue("{{faker.integer(1, 3)}}"));
            double f = (Double) resolver.resolveValue("{{faker.float(0.5, 0.6)}}");
            assertTrue(f >= 0.5 && f <= 0.6, "float " + f);
        }
        assertEquals(Set.of(1, 2, 3), seen);
        assertEquals(5, resolver.resolveValue("{{faker.integer(5,5)}}"));
        // Each of these gives null instead of throwing: reversed bounds, a negative lower bound, a
        // missing argument and an unknown generator.
        for (String bad : List.of("integer(3, 1)", "integer(-1, 1)", "float(2, 1)", "integer(1)", "nope")) {
            assertNull(resolver.resolveValue("{{faker." + bad + "}}"), bad);
        }
    }

    @Test
    void fallbackListsTakeTheFirstUsableOrTheIndexedValue() {
        // Null and blank results are skipped, so the third entry wins and "z" is never reached.
        assertEquals("t1", resolver.resolveWithFallback(List.of("{{faker.nope}}", "  ", "{{context.plan_variables.token}}", "z")));
        assertNull(resolver.resolveWithFallback(List.of("{{faker.nope}}", "")));
        assertEquals("plain", resolver.resolveWithFallback("plain"));

        List<String> list = List.of("a", "{{faker.nope}}", "{{context.create.$.id}}");
        // An index in range is taken even when its entry resolves to null, while an index past the
        // end or a missing key falls back to "a".
        assertNull(resolver.resolveWithFallbackIndex(list, "p", Map.of("p", 1)));
        assertEquals("a", resolver.resolveWithFallbackIndex(list, "p", Map.of("p", 5)));
        assertEquals("a", resolver.resolveWithFallbackIndex(list, "p", Map.of("q", 2)));
        assertEquals(Map.of("p", 7, "q", "v"),
                resolver.resolveMapWithFallbackIndices(Map.of("p", list, "q", "v"), Map.of("p", 2)));
    }
}
