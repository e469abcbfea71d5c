package io.flutter.plugins.entity

/** A detected page: its corners clockwise from top-left, and its score (0 when no page is seen). */
class BoxInfo(
    var x0: Float = 0f, var y0: Float = 0f,
    var x1: Float = 0f, var y1: Float = 0f,
    var x2: Float = 0f, var y2: Float = 0f,
    var x3: Float = 0f, var y3: Float = 0f,
    var score: Float = 0f
)
