// Stand-in for the IDE platform's drag-and-drop event: the action, the carried object and the pointer in the target.
package com.intellij.ide.dnd

import java.awt.Point

class DnDEvent(val action: DnDAction, val attachedObject: Any?, val point: Point?)
