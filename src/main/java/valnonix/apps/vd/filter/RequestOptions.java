/*
 * Describes one request to the filter rules as a mutable builder. Each with method sets a flag or
 * ORs a resource-type bit into resourceTypes and returns the same instance, so calls chain and
 * repeated calls change nothing. Resource types accumulate as a bitmask, so one request can carry
 * several; whiteListType is either 0 or the full 0xF000 mask. Getters expose the raw masks and
 * flags for matching, and equality covers all four fields.
 */
package valnonix.apps.vd.filter;

import valnonix.apps.libcommon.hashing.ObjectUtils;

public class RequestOptions {

    private long resourceTypes = 0;
    private long whiteListType = 0;
    private boolean thirdParty = false;
    private boolean disableGenericFilters = false;

    public RequestOptions() {
    }

    public RequestOptions withScript() {
        resourceTypes |= 0x01;
        return this;
    }

    public RequestOptions withImage() {
        resourceTypes |= 0x02;
        return this;
    }

    public RequestOptions withStylesheet() {
        resourceTypes |= 0x04;
        return this;
    }

    public RequestOptions withObject() {
        resourceTypes |= 0x08;
        return this;
    }

    public RequestOptions withSubdocument() {
        resourceTypes |= 0x20;
        return this;
    }

    public RequestOptions withXmlHttpRequest() {
        resourceTypes |= 0x40;
        return this;
    }

    public RequestOptions withPopup() {
        resourceTypes |= 0x80;
        return this;
    }

    public RequestOptions withOther() {
        resourceTypes |= 0x100;
        return this;
    }

    /**
     * Assigns rather than ORs; 0xF000 covers the same four bits that DomainState maps to document,
     * elemHide, genericHide and genericBlock.
     */
    public RequestOptions withAllWhiteListTypes() {
        whiteListType = 0xF000;
        return this;
    }

    public RequestOptions withThirdParty() {
        thirdParty = true;
        return this;
    }

    /**
     * Clears the third-party flag, so whichever of withThirdParty and withoutThirdParty is called
     * last wins.
     */
    public RequestOptions withoutThirdParty() {
        thirdParty = false;
        return this;
    }

    public RequestOptions withGenericFiltersDisabled() {
        disableGenericFilters = true;
        return this;
    }

    /**
     * Only the two masks count, so a request with just thirdParty or disableGenericFilters set is
     * still empty.
     */
    public boolean isEmpty() {
        return (resourceTypes == 0) && (whiteListType == 0);
    }

    public long getResourceTypes() {
        return resourceTypes;
    }

    public long getWhiteListType() {
        return whiteListType;
    }

    public boolean isThirdParty() {
        return thirdParty;
    }

    public boolean isPopup() {
        // Tests the bit that withPopup sets, so it is true however many other types are also set.
        return ((resourceTypes & 0x80) > 0);
    }

    public boolean isDisableGenericFilters() {
        return disableGenericFilters;
    }

    @Override
    public String toString() {
        return "resourceType: " + resourceTypes
                + ", whiteListType: " + whiteListType
                + ", isThirdParty: " + thirdParty
                + ", disableGenericFilters: " + disableGenericFilters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestOptions that = (RequestOptions) o;
        if (!ObjectUtils.equal(resourceTypes, that.resourceTypes)) return false;
        if (!ObjectUtils.equal(whiteListType, that.whiteListType)) return false;
        if (!ObjectUtils.equal(thirdParty, that.thirdParty)) return false;
        if (!ObjectUtils.equal(disableGenericFilters, that.disableGenericFilters)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(resourceTypes, whiteListType, thirdParty, disableGenericFilters);
    }
}
