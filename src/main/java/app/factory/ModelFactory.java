/*
 * Gives BaseFactory a new Model instance on each create call.
 */
package app.factory;

import app.entity.Model;
import app.factory.base.BaseFactory;

public class ModelFactory extends BaseFactory {
    @Override
    public Model create() {
        return new Model();
    }
}
