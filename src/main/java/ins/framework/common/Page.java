package ins.framework.common;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * One page of query rows. Only the rows are kept, so only they are written to JSON and come back
 * when fastjson rebuilds the page through the annotated constructor.
 */
public class Page {
    private List result; // 本页的行

    @JSONCreator
    public Page(@JSONField(name = "start") long start, @JSONField(name = "totalCount") long totalCount,
                @JSONField(name = "pageSize") int pageSize, @JSONField(name = "result") List result) {
        this.result = result;
    }

    public List getResult() {
        return result;
    }
}
