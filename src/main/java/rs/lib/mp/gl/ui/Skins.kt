package rs.lib.mp.gl.ui

/*
 * Names under which the controls use their skins.
 */
typealias AlphaSkin = PressableHighlight
typealias IPressable = Pressable
typealias RsTheme = UiStyleRegistry
