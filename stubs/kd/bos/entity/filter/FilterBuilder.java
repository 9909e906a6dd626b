/*
 * Stand-in for the host platform's FilterBuilder (kd.bos, not served): renders each row of the
 * condition as the field's display name, the compare type and the values.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final MainEntityType mainType;
    private final FilterCondition condition;
    private String filterString = "";

    public FilterBuilder(MainEntityType mainType, FilterCondition condition, boolean checkEntity) {
        this.mainType = mainType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter(boolean checkEntity) {
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            IDataEntityProperty property = mainType.findProperty(row.getFieldName());
            List<String> values = new ArrayList<>();
            for (FilterValue value : row.getValue() == null ? new ArrayList<FilterValue>() : row.getValue()) {
                values.add(String.valueOf(value.getValue()));
            }
            text.append(row.getLeftBracket())
                    .append(property == null ? row.getFieldName() : property.getDisplayName())
                    .append(' ').append(row.getCompareType()).append(' ').append(String.join(",", values))
                    .append(row.getRightBracket()).append(' ');
        }
        filterString = text.toString();
    }

    public String getFilterString() {
        return filterString;
    }
}
