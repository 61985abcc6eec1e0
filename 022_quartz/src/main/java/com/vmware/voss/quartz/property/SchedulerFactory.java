package com.vmware.voss.quartz.property;

import com.vmware.voss.quartz.util.QuartzYamlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This factory class is used to call QuartzYamlUtil util to
 * parse the scheduler-jobs.yml file and init schedulerMap.
 *
 */
public enum SchedulerFactory {

    INSTANCE;

    private Map<String, SchedulerProperty> schedulerMap;

    /**
     * Reads scheduler-jobs.yml once, when the enum constant is first initialised.
     */
    SchedulerFactory() {
        SchedulerProperty[] schedulerProperties = new QuartzYamlUtil<>(SchedulerProperty[].class)
                .read("scheduler-jobs.yml");
        // When the reader returns null, an empty map is kept so getAllSchedules returns an empty
        // list.
        if (schedulerProperties == null) {
            this.schedulerMap = new HashMap<>();
            return;
        }

        // Keyed by job name; a duplicate job name makes toMap throw IllegalStateException, which
        // fails enum initialisation.
        this.schedulerMap = Arrays.stream(schedulerProperties)
                .collect(Collectors.toMap(CommonSchedulerProperty::getJob, Function.identity()));
    }

    /**
     * Get all the scheduled jobs.
     * @return list of SchedulerProperty instances
     */
    public List<SchedulerProperty> getAllSchedules() {
        // A new list, so changes to it do not affect the map; the SchedulerProperty objects are
        // shared.
        return new ArrayList<>(this.schedulerMap.values());
    }
}
