package tween

/**
 * The inspector HUD's position tween is the same mover as the folder's temperature transition:
 * a display object placed between two points by a phase from 0 to 1.
 */
typealias PositionTween = transition.TemperatureTransition
