package rs.lib.mp.pixi

/*
 * Names under which the code uses the same display classes.
 */
typealias Sprite = Quad
typealias ColorRect = Quad
typealias Shape = Quad
typealias ColorShape = Quad
typealias ColoredRect = Quad
typealias Container = DisplayObjectContainer
typealias Bitmap = Bitmap2
typealias KeyEvent = RsKeyEvent
typealias Point = Point2
typealias ThumbnailSize = Point2
typealias MpTexture = BaseTexture
