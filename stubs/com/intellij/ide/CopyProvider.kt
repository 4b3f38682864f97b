// Stand-in for the IDE platform's copy provider: the project calls none of its members.
package com.intellij.ide

interface CopyProvider
