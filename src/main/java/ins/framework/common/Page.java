package ins.framework.common;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * One page of query rows. Only the rows are written to JSON, so only they come back when
 * fastjson rebuilds the page through the annotated constructor.
 */
public class Page {
    private long start; // 起始行
    private long totalCount; // 总行数
    private int pageSize; // 每页行数
    private List result; // 本页的行

    @JSONCreator
    public Page(@JSONField(name = "start") long start, @JSONField(name = "totalCount") long totalCount,
                @JSONField(name = "pageSize") int pageSize, @JSONField(name = "result") List result) {
        this.start = start;
        this.totalCount = totalCount;
        this.pageSize = pageSize;
        this.result = result;
    }

    public List getResult() {
        return result;
    }
}
