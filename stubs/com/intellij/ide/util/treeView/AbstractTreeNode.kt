// Stand-in for the IDE platform's tree node: a value shown in a project's tree.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

abstract class AbstractTreeNode<T>(val project: Project?, val value: T)
