package yo.lib.mp.model.landscape.showcase

/**
 * A downloaded showcase: the response text, kept to be stored, and its parsed model.
 */
class ShowcaseResponseWrapper(val json: String, val serverShowcase: ServerShowcaseModel)
