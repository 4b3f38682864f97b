package com.jetbrains.thinclient.projectView

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ProjectViewPaneModel
import com.jetbrains.rd.util.lifetime.Lifetime

// A project view pane's model, bound to a project for a lifetime.
class ThinClientProjectViewPaneBinding(val project: Project, val model: ProjectViewPaneModel, val lifetime: Lifetime)
