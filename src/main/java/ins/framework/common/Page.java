/*
 * Has no setters, so each field keeps the value given to the constructor.
 */
package ins.framework.common;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * One page of query rows with its paging data. fastjson writes it through the getters and rebuilds
 * it through the annotated constructor.
 */
public class Page {
    private long start; // 本页第一行的位置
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

    public long getStart() {
        return start;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List getResult() {
        return result;
    }
}
