/*
 * Narrows the inherited send-email action to one person: getAllPersons returns only the person
 * whose id is in strId, looked up in JSServiceBridge's community.
 */
package com.ibm.rtc.web.utils;

import com.ibm.collaboration.realtime.imhub.actions.SendEmailAction;
import com.ibm.collaboration.realtime.people.PeopleServiceInternal;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;

import java.util.ArrayList;

class SingleSendEmailAction extends SendEmailAction {
    public String strId;

    @Override
    public Person[] getAllPersons() {
        ArrayList allPersons = new ArrayList();
        PeopleServiceInternal peopleSvc = PeopleUtil.getPeopleService();
        if (peopleSvc != null) {
            Person p = PeopleUtil.getPerson(strId, JSServiceBridge.getCommunity().getId(), false);
            allPersons.add(p);
        }

        // If the people service is unavailable, the result is an empty array rather than null.
        return (Person[]) allPersons.toArray(new Person[0]);
    }
}
