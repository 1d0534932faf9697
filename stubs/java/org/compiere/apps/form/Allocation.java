// Stand-in for ADempiere's client module form class org.compiere.apps.form.Allocation
// (not served by any registry); org.telnolia only uses it as a logger tag.
package org.compiere.apps.form;

public class Allocation {
}
