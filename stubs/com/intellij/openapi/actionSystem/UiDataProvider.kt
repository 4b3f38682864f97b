// Stand-in for the IDE platform's UI data provider: a component that fills a data sink.
package com.intellij.openapi.actionSystem

interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)
}
