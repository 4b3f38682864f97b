package com.jetbrains.rd.ide.model

// Whether a drop target only takes items into it (Default), or also before and after it (Ordered).
enum class RdDndTargetType { Default, Ordered }
