// Stand-in for the IDE platform's delete provider: the project calls none of its members.
package com.intellij.ide

interface DeleteProvider
