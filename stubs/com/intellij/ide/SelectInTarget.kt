// Stand-in for the IDE platform's "select in" target: the project calls none of its members.
package com.intellij.ide

interface SelectInTarget
