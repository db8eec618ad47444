package com.galbevio.hste.extension.talon.config

import java.io.File
import kotlin.system.exitProcess

/**
 * Validates all config YAMLs in a directory with [ConfigDualParser].
 *
 * Usage: ValidateConfigDirKt <dir> [--allYml]
 *
 * Arguments:
 *   dir       Directory to scan for config YAML files
 *   --allYml  Validate all .yml/.yaml files (default: only files whose name starts with "galbevio" or contains "hawk")
 *
 * Exits with status 1 if any file produced a DIFF result.
 */
fun main(args: Array<String>) {
    // Without arguments this throws instead of printing usage. "--allYml" may appear anywhere
    // after the directory.
    val configDir = args[0]
    val allYml = args.contains("--allYml")

    val dir = File(configDir)
    val pattern = if (allYml) {
        Regex(""".*\.ya?ml$""")
    } else {
        // `matches` must cover the whole, case-sensitive name. "galbevio-dev.yml" and
        // "myhawk.yaml" match, but "Hawk.yml" and "config.yml" do not.
        Regex("""(galbevio|.*hawk).*\.ya?ml$""")
    }

    // Subdirectories are searched too. Sorting by path gives a stable output order, and a missing
    // directory yields no files.
    val configFiles = dir.walkTopDown()
        .filter { it.isFile && pattern.matches(it.name) }
        .sorted()
        .toList()

    if (configFiles.isEmpty()) {
        println("No config files found in $configDir")
        return
    }

    println("Validating ${configFiles.size} config files in $configDir")
    println("=".repeat(80))

    var passCount = 0
    var warnCount = 0
    var diffCount = 0
    var errorCount = 0
    var parseFailCount = 0

    for (configFile in configFiles) {
        val relPath = configFile.relativeTo(dir).path

        // Each file is parsed on its own, with the full process environment.
        val result = ConfigDualParser.parse(
            listOf(configFile.absolutePath),
            System.getenv(),
        )

        when (result.status) {
            ConfigDualParser.Status.PASS -> {
                passCount++
                println("PASS       $relPath")
            }
            ConfigDualParser.Status.WARN -> {
                warnCount++
                println("WARN       $relPath")
                // Falls back to the message when the warning has no URI or the URI has no
                // fragment.
                result.warnings.forEach { w ->
                    println("             Warning: ${w.uri?.fragment ?: w.message}")
                }
            }
            ConfigDualParser.Status.DIFF -> {
                diffCount++
                println("DIFF       $relPath")
                result.diffFields.forEach { println("             $it") }
            }
            ConfigDualParser.Status.ERROR -> {
                errorCount++
                println("ERROR      $relPath")
                println("             ${result.errorMessage}")
            }
            ConfigDualParser.Status.PARSE_FAIL -> {
                parseFailCount++
                println("PARSE_FAIL $relPath")
                println("             ${result.errorMessage}")
            }
            else -> {}
        }
    }

    println("=".repeat(80))
    println(
        "Summary: ${configFiles.size} files | $passCount PASS | $warnCount WARN | $diffCount DIFF | $errorCount ERROR | $parseFailCount PARSE_FAIL",
    )

    // Only DIFF fails the run. ERROR, PARSE_FAIL and an empty directory still exit with status 0.
    if (diffCount > 0) {
        exitProcess(1)
    }
}
