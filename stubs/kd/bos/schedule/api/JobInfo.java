/*
 * Stand-in for the host platform's scheduler job description (kd.bos, not served).
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {

    private String id;
    private String appId;
    private String number;
    private String name;
    private JobType jobType;
    private boolean runConcurrently;
    private long runByOrgId;
    private long runByUserId;
    private Lang runByLang;
    private String taskDefineId;
    private String taskClassname;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * This stub stores the app id, job type, concurrency flag and run-by org, user and language
     * without getters, so they cannot be read back, unlike the platform's JobInfo.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public String getTaskDefineId() {
        return taskDefineId;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
