/*
 * Converts each matching YAML config under a directory into JSON: files are chosen by name, parsed
 * one at a time with the process environment, and each result or failure message is written to its
 * own file in the output directory, with totals printed at the end.
 */
package com.galbevio.hste.extension.talon.config

import com.galbevio.nest.json.Formatter
import java.io.File

fun main(args: Array<String>) {
    // Two positional arguments are required, while "--allYml" may appear anywhere in the list.
    val configDir = args[0]
    val outputDir = args[1]
    val allYml = args.contains("--allYml")

    val dir = File(configDir)
    val outDir = File(outputDir).also { it.mkdirs() }
    // Because matches() needs a full match, the default pattern accepts any .yml or .yaml name
    // starting with "galbevio" or containing "hawk".
    val pattern = if (allYml) Regex(".*\\.ya?ml$") else Regex("(galbevio|.*hawk).*\\.ya?ml$")
    // Sorting makes the processing and printed order repeatable.
    val configFiles = dir.walkTopDown()
        .filter { it.isFile && it.name.matches(pattern) }
        .sorted()
        .toList()

    println("Parsing ${configFiles.size} config files from $configDir")

    var successCount = 0
    var failCount = 0

    configFiles.forEach { file ->
        val relativePath = file.relativeTo(dir).path
        // Example: "sub/galbevio.yml" becomes "sub_galbevio".
        val safeName = relativePath.replace(File.separatorChar, '_').replace(".yml", "").replace(".yaml", "")
        // Failures are caught per file, so one bad config does not stop the rest.
        try {
            val config = Config.parseGalbeVioYamlFiles(
                ConfigResolverOptions(listOf(file.absolutePath), System.getenv()),
                null
            )
            val json = Formatter.printer().print(config)
            File(outDir, "$safeName.json").writeText(json)
            successCount++
            println("OK   $relativePath")
        } catch (e: Exception) {
            failCount++
            File(outDir, "$safeName.error").writeText(e.message ?: "unknown error")
            println("FAIL $relativePath: ${e.message?.take(80)}")
        }
    }

    println("Done: $successCount success, $failCount failed")
}
