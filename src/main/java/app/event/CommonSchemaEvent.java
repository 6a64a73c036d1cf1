/*
 * A common schema log that changes only the type name it reports.
 */
package app.event;

import com.microsoft.appcenter.ingestion.models.one.CommonSchemaLog;

public class CommonSchemaEvent extends CommonSchemaLog {
    public CommonSchemaEvent() {
    }

    @Override
    public String getType() {
        return "commonSchemaEvent";
    }
}
