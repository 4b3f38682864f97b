// Stand-in for the IDE platform's cut provider: the project calls none of its members.
package com.intellij.ide

interface CutProvider
