package app.buffer

/**
 * The vec4 uniform under the name the particle system uses.
 */
typealias Vector4 = Vec4
