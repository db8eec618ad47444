package com.galbevio.hste.extension.crawlplan.resolver;

import com.github.javafaker.Faker;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates fake data based on faker expressions.
 * Supports common faker types used in crawl plans.
 */
public class FakerDataGenerator {

    private static final Logger LOGGER = LogManager.getLogger(FakerDataGenerator.class);

    private final Faker faker;

    /**
     * Only unsigned whole numbers match, so "integer(-5, 5)" yields null; a bound beyond int range
     * makes parseInt throw, which generate turns into null.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("integer\\((\\d+),\\s*(\\d+)\\)");
    /**
     * Unsigned decimals with an optional fraction; no sign or exponent, so "float(-1, 1)" yields
     * null.
     */
    private static final Pattern FLOAT_PATTERN = Pattern.compile("float\\((\\d+(?:\\.\\d+)?),\\s*(\\d+(?:\\.\\d+)?)\\)");

    public FakerDataGenerator() {
        this.faker = new Faker();
    }

    /**
     * Generate fake data based on a faker expression.
     * @param fakerExpression The faker type (e.g., "email", "integer(100000, 999999)")
     * @return Generated fake data or null if expression is invalid
     */
    public Object generate(String fakerExpression) {
        if (fakerExpression == null || fakerExpression.trim().isEmpty()) {
            LOGGER.warn("Empty faker expression");
            return null;
        }

        String expr = fakerExpression.trim();

        // Every failure path returns null rather than throwing; VariableResolver's fallback treats
        // null as a failed element.
        try {
            // Handle UUID
            if ("uuid".equals(expr)) {
                return UUID.randomUUID().toString();
            }

            // Handle integer with range
            if (expr.startsWith("integer(")) {
                return generateInteger(expr);
            }

            // Handle float with range
            if (expr.startsWith("float(")) {
                return generateFloat(expr);
            }

            // Handle simple expressions
            switch (expr) {
                case "word":
                    return generateWord();

                case "email":
                    return generateEmail();

                case "name":
                    return generateName();

                case "url":
                    return generateUrl();

                case "date":
                    return generateDate();

                case "isoDateTime":
                    return generateIsoDateTime();

                case "phoneNumber":
                    return generatePhoneNumber();

                case "ipv4":
                    return generateIpv4();

                case "ipv6":
                    return generateIpv6();

                case "sentence":
                    return generateSentence();

                case "password":
                    return generatePassword();

                default:
                    LOGGER.warn("Unknown faker expression: {}", expr);
                    return null;
            }
        } catch (Exception e) {
            LOGGER.error("Error generating fake data for expression '{}': {}", expr, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Generate integer with random range.
     * Example: "integer(100000, 999999)"
     */
    private Integer generateInteger(String expr) {
        Matcher matcher = INTEGER_PATTERN.matcher(expr);
        if (matcher.matches()) {
            int min = Integer.parseInt(matcher.group(1));
            int max = Integer.parseInt(matcher.group(2));
            if (min > max) {
                LOGGER.warn("Invalid integer range: min ({}) > max ({})", min, max);
                return null;
            }
            // numberBetween excludes its upper bound, so both ends are reachable: "integer(1, 3)"
            // gives 1, 2 or 3, and "integer(5, 5)" always 5.
            return faker.number().numberBetween(min, max + 1); // +1 to include max value
        }
        LOGGER.warn("Invalid integer expression format: {}", expr);
        return null;
    }

    /**
     * Generate a random word.
     */
    private String generateWord() {
        return faker.lorem().word();
    }

    /**
     * Generate a random email address.
     */
    private String generateEmail() {
        // Generate an email with a random format
        String firstName = faker.name().firstName().toLowerCase();
        String lastName = faker.name().lastName().toLowerCase();
        // Fixed reserved example domain, so generated addresses do not point at real mailboxes;
        // only the names vary.
        String domain = "example.com"; // Use example.com for safe testing
        return firstName + "." + lastName + "@" + domain;
    }

    /**
     * Generate a random name (first and last name).
     */
    private String generateName() {
        return faker.name().firstName() + " " + faker.name().lastName();
    }

    /**
     * Generate a random URL.
     */
    private String generateUrl() {
        return faker.internet().url();
    }

    /**
     * Generate a random date (format: yyyy-MM-dd).
     * Generates a date within the past week or next week.
     */
    private String generateDate() {
        // Generate a random date within -7 to +7 days from now
        int daysOffset = faker.number().numberBetween(-7, 8);
        // numberBetween(-7, 8) gives -7 to 7 inclusive: 15 possible dates in the system default
        // time zone, rendered yyyy-MM-dd.
        LocalDate date = LocalDate.now().plusDays(daysOffset);
        return date.toString();
    }

    /**
     * Generate a random ISO DateTime (format: ISO 8601).
     * Generates a datetime within the past week or next week.
     */
    private String generateIsoDateTime() {
        // Generate a random instant within -7 to +7 days from now
        long secondsOffset = faker.number().numberBetween(-7 * 24 * 60 * 60, 7 * 24 * 60 * 60 + 1);
        // 604800 seconds is 7 days; the +1 makes +7 days reachable. Instant.toString prints UTC
        // with a trailing Z.
        Instant instant = Instant.now().plusSeconds(secondsOffset);
        return instant.toString();
    }

    /**
     * Generate a random phone number.
     */
    private String generatePhoneNumber() {
        return faker.phoneNumber().phoneNumber();
    }

    /**
     * Generate a random IPv4 address.
     */
    private String generateIpv4() {
        return faker.internet().ipV4Address();
    }

    /**
     * Generate a random IPv6 address.
     */
    private String generateIpv6() {
        return faker.internet().ipV6Address();
    }

    /**
     * Generate a random sentence.
     */
    private String generateSentence() {
        return faker.lorem().sentence();
    }

    /**
     * Generate a random password.
     */
    private String generatePassword() {
        // Arguments: length 16 to 24, then flags enabling uppercase, special characters and
        // digits.
        return faker.internet().password(16, 24, true, true, true);
    }

    /**
     * Generate float with random range.
     * Example: "float(1, 100)" or "float(0.5, 99.9)"
     */
    private Double generateFloat(String expr) {
        Matcher matcher = FLOAT_PATTERN.matcher(expr);
        if (matcher.matches()) {
            double min = Double.parseDouble(matcher.group(1));
            double max = Double.parseDouble(matcher.group(2));
            // nextDouble is in [0, 1), so the value falls in [min, max) before rounding, which can
            // then reach max. Example: float(0.5, 99.9) with 0.5 gives 50.2; 3.14159 rounds to
            // 3.14.
            if (min > max) {
                LOGGER.warn("Invalid float range: min ({}) > max ({})", min, max);
                return null;
            }
            // Generate a random double between min and max
            double value = min + (faker.random().nextDouble() * (max - min));
            // Round to 2 decimal places
            return Math.round(value * 100.0) / 100.0;
        }
        LOGGER.warn("Invalid float expression format: {}", expr);
        return null;
    }
}
