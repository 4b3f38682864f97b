// Stand-in for the IDE platform's paste provider: the project calls none of its members.
package com.intellij.ide

interface PasteProvider
