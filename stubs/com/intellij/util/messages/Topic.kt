// Stand-in for the IDE platform's message bus topic: only the members this project calls.
package com.intellij.util.messages

class Topic<L : Any>(val listenerClass: Class<L>)
