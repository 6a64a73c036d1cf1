package app.event;

import model.BaseEvent;

public class CommonSchemaEvent extends BaseEvent {
    public CommonSchemaEvent() {
    }

    @Override
    public String getType() {
        return "commonSchemaEvent";
    }
}
