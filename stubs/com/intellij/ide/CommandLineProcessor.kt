// Stand-in for the IDE platform's external command line processor: each argument names a project folder,
// relative to the current directory, which is opened.
package com.intellij.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class CommandLineProcessorResult(val project: Project?, val future: Deferred<CliResult>)

object CommandLineProcessor {
  @JvmStatic
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    var project: Project? = null
    for (arg in args) {
      val path = Path.of(currentDirectory ?: "").resolve(arg)
      if (!Files.isDirectory(path)) {
        return CommandLineProcessorResult(project, CompletableDeferred(CliResult(1, "Cannot open $path")))
      }
      project = Project(path.fileName?.toString() ?: path.toString(), path.toString())
      ProjectManager.getInstance().openProject(project)
    }
    return CommandLineProcessorResult(project, CompletableDeferred(CliResult.OK))
  }
}
