/*
 * Holds the flat fields of one task group: ids, start and end dates, titles, geo object and geo
 * sector address parts, and task and report counts. A set of nested Comparator classes orders
 * groups by one field each, in ascending or descending form. Numeric comparators compare long
 * values explicitly and return -1, 0 or 1. String comparators delegate to String.compareTo, and
 * most Desc forms negate its result. equals and hashCode use only id, so two holders with the same
 * id count as the same group whatever their other fields hold.
 */
package ru.cyvino.adapters;

import java.util.Comparator;

class GroupHolder {
    /**
     * The only field equals and hashCode read.
     */
    long id;

    long geoObjectId;
    long geoSectorId;
    long projectId;

    /**
     * Compared by the date comparators as plain long values.
     */
    long endDate;
    long startDate;

    /**
     * Unlike the fields below, title and description get no default and stay null unless assigned;
     * the name comparators call compareTo on title.
     */
    String title;
    String description;

    /**
     * Empty-string defaults let the string comparators call compareTo on unset fields, and ""
     * sorts before any non-empty string.
     */
    String geoObjectCity = "";
    String geoObjectTitle = "";
    String projectTitle = "";
    String bundle = "";
    String projectDescription = "";

    String geoObjectAddress = "";
    String geoObjectCountry = "";
    String geoObjectStreet = "";

    String geoSectorTitle = "";
    String geoSectorAddress = "";
    String geoSectorCountry = "";
    String geoSectorCity = "";
    String geoSectorStreet = "";

    /**
     * No comparator here reads either count.
     */
    int taskscount;
    int reportscount;

    @Override
    public boolean equals(Object object) {
        // Identity is the id alone; titles, dates and addresses do not affect equality.
        final GroupHolder groupHolder = (GroupHolder) object;
        return this.id == groupHolder.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, matching equals by
        // id; for id 2^32 + 5 the result is 5 ^ 1 = 4.
        return (int) (id ^ (id >>> 32));
    }

    /** реализация компаратора для сортировки групп по возрастанию id **/
    static class IdComparatorAsc implements Comparator<GroupHolder> {
        /**
         * Explicit comparisons avoid the overflow that a.id - b.id could hit with ids far apart;
         * ids 3 and 7 give -1, so 3 sorts first.
         */
        public int compare(GroupHolder a, GroupHolder b) {
            if(a.id == b.id) {
                return 0;
            }
            if(a.id > b.id) {
                return 1;
            }
            return -1;
        }
    }

    /** реализация компаратора для сортировки групп по убыванию id **/
    static class IdComparatorDesc implements Comparator<GroupHolder> {
        /**
         * Signs are swapped from the ascending form, so ids 7 and 3 give -1 and 7 sorts first.
         */
        public int compare(GroupHolder a, GroupHolder b) {
            if(a.id == b.id) {
                return 0;
            }
            if(a.id > b.id) {
                return -1;
            }
            return 1;
        }
    }

    /** реализация компаратора для сортировки групп по убыванию title **/
    static class NameComparatorAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Negating compareTo sorts titles descending despite the Asc name: "b" comes before
            // "a".
            return a.title.compareTo(b.title) * -1;
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию title **/
    static class NameComparatorDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Plain compareTo sorts titles ascending despite the Desc name; order is by UTF-16
            // code units, so it is case-sensitive and "Z" comes before "a".
            return a.title.compareTo(b.title);
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию geoObjectCity **/
    static class GeoObjectCityAsc implements Comparator<GroupHolder> {
        @Override
        public int compare(GroupHolder a, GroupHolder b) {
            // Lexicographic and case-sensitive; groups whose geoObjectCity is still the default ""
            // sort first.
            return a.geoObjectCity.compareTo(b.geoObjectCity);
        }
    }

    /** реализация компаратора для сортировки групп по убыванию geoObjectCity **/
    static class GeoObjectCityDesc implements Comparator<GroupHolder> {
        @Override
        public int compare(GroupHolder a, GroupHolder b) {
            // Negation puts the empty default city last, after every named city.
            return a.geoObjectCity.compareTo(b.geoObjectCity) * -1;
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию geoObjectTitle **/
    static class GeoObjectTitleAsc implements Comparator<GroupHolder> {
        @Override
        public int compare(GroupHolder a, GroupHolder b) {
            // For "Alpha" and "Beta" compareTo returns a negative value, so "Alpha" sorts first.
            return a.geoObjectTitle.compareTo(b.geoObjectTitle);
        }
    }

    /** реализация компаратора для сортировки групп по убыванию geoObjectTitle **/
    static class GeoObjectTitleDesc implements Comparator<GroupHolder> {
        @Override
        public int compare(GroupHolder a, GroupHolder b) {
            // Multiplying by -1 flips the sign only, so equal titles still return 0 and keep a
            // stable sort's input order.
            return a.geoObjectTitle.compareTo(b.geoObjectTitle) * -1;
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию projectTitle **/
    static class ProjectTitleAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Ascending by projectTitle; a shorter string that is a prefix of a longer one sorts
            // first, so "Road" precedes "Roads".
            return a.projectTitle.compareTo(b.projectTitle);
        }
    }

    /** реализация компаратора для сортировки групп по убыванию projectTitle **/
    static class ProjectTitleDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Reverse of ProjectTitleAsc, so "Roads" precedes "Road".
            return a.projectTitle.compareTo(b.projectTitle) * -1;
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию bundle **/
    static class BundleAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Ascending by bundle using the same case-sensitive String ordering as the other
            // string comparators.
            return a.bundle.compareTo(b.bundle);
        }
    }

    /** реализация компаратора для сортировки групп по убыванию bundle **/
    static class BundleDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Descending by bundle; unset bundles hold "" and land at the end.
            return a.bundle.compareTo(b.bundle) * -1;
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию projectDescription **/
    static class ProjectDescriptionAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Sorts by projectDescription, which defaults to "" so it is never null unless set to
            // null.
            return a.projectDescription.compareTo(b.projectDescription);
        }
    }

    /** реализация компаратора для сортировки групп по убыванию projectDescription **/
    static class ProjectDescriptionDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Descending by projectDescription through a negated compareTo.
            return a.projectDescription.compareTo(b.projectDescription) * -1;
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию startDate **/
    static class StartDateAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Start dates 100 and 200 give -1, so the earlier value sorts first.
            if(a.startDate == b.startDate) {
                return 0;
            }
            if(a.startDate > b.startDate) {
                return 1;
            }
            return -1;
        }
    }

    /** реализация компаратора для сортировки групп по убыванию startDate **/
    static class StartDateDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Larger startDate sorts first; start dates 200 and 100 give -1.
            if(a.startDate == b.startDate) {
                return 0;
            }
            if(a.startDate > b.startDate) {
                return -1;
            }
            return 1;
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию endDate **/
    static class EndDateAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Ascending by endDate, compared without subtraction so large long values cannot
            // overflow the int result.
            if(a.endDate == b.endDate) {
                return 0;
            }
            if(a.endDate > b.endDate) {
                return 1;
            }
            return -1;
        }
    }

    /** реализация компаратора для сортировки групп по убыванию endDate **/
    static class EndDateDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Descending by endDate; equal dates return 0.
            if(a.endDate == b.endDate) {
                return 0;
            }
            if(a.endDate > b.endDate)
                return -1;
            return 1;
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию project_id **/
    static class ProjectIdAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Ascending by projectId, which groups holders of the same project next to each other.
            if(a.projectId == b.projectId) {
                return 0;
            }
            if(a.projectId > b.projectId) {
                return 1;
            }
            return -1;
        }
    }

    /** реализация компаратора для сортировки групп по убыванию project_id **/
    static class ProjectIdDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Descending by projectId.
            if(a.projectId == b.projectId) {
                return 0;
            }
            if(a.projectId > b.projectId) {
                return -1;
            }
            return 1;
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию geo_object_id **/
    static class GeoObjectIdAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Ascending by geoObjectId; holders never assigned one keep the long default 0 and
            // sort before positive ids.
            if(a.geoObjectId == b.geoObjectId) {
                return 0;
            }
            if(a.geoObjectId > b.geoObjectId) {
                return 1;
            }
            return -1;
        }
    }

    /** реализация компаратора для сортировки групп по убыванию geo_object_id **/
    static class GeoObjectIdDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Same -1, 0, 1 contract as the other numeric comparators, written without braces.
            if(a.geoObjectId == b.geoObjectId) return 0;
            if(a.geoObjectId > b.geoObjectId) return -1;
            return 1;
        }
    }

    /** реализация компаратора для сортировки групп по возрастанию geo_sector_id **/
    static class GeoSectorIdAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Ascending by geoSectorId; an unassigned id of 0 sorts before positive ids.
            if(a.geoSectorId == b.geoSectorId) {
                return 0;
            }
            if(a.geoSectorId > b.geoSectorId) {
                return 1;
            }
            return -1;
        }
    }

    /** реализация компаратора для сортировки групп по убыванию geo_sector_id **/
    static class GeoSectorIdDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            // Descending by geoSectorId, so unassigned ids of 0 sort after positive ids.
            if(a.geoSectorId == b.geoSectorId) {
                return 0;
            }
            if(a.geoSectorId > b.geoSectorId) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Ascending by the geo object's address string.
     */
    static class GeoObjectAddressAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoObjectAddress.compareTo(b.geoObjectAddress);
        }
    }

    /**
     * Descending by the geo object's address string.
     */
    static class GeoObjectAddressDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoObjectAddress.compareTo(b.geoObjectAddress) * -1;
        }
    }

    /**
     * Ascending by geoObjectCountry; with the default "" unset countries come first.
     */
    static class GeoObjectCountryAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoObjectCountry.compareTo(b.geoObjectCountry);
        }
    }

    /**
     * Descending by geoObjectCountry.
     */
    static class GeoObjectCountryDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoObjectCountry.compareTo(b.geoObjectCountry) * -1;
        }
    }

    /**
     * Ascending by geoObjectStreet.
     */
    static class GeoObjectStreetAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoObjectStreet.compareTo(b.geoObjectStreet);
        }
    }

    /**
     * Descending by geoObjectStreet.
     */
    static class GeoObjectStreetDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoObjectStreet.compareTo(b.geoObjectStreet) * -1;
        }
    }

    /**
     * Ascending by geoSectorTitle, independent of the geo object fields.
     */
    static class GeoSectorTitleAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoSectorTitle.compareTo(b.geoSectorTitle);
        }
    }

    /**
     * Descending by geoSectorTitle.
     */
    static class GeoSectorTitleDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoSectorTitle.compareTo(b.geoSectorTitle) * -1;
        }
    }

    /**
     * Ascending by geoSectorAddress.
     */
    static class GeoSectorAddressAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoSectorAddress.compareTo(b.geoSectorAddress);
        }
    }

    /**
     * Descending by geoSectorAddress.
     */
    static class GeoSectorAddressDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoSectorAddress.compareTo(b.geoSectorAddress) * -1;
        }
    }

    /**
     * Ascending by geoSectorCountry.
     */
    static class GeoSectorCountryAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoSectorCountry.compareTo(b.geoSectorCountry);
        }
    }

    /**
     * Descending by geoSectorCountry.
     */
    static class GeoSectorCountryDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoSectorCountry.compareTo(b.geoSectorCountry) * -1;
        }
    }

    /**
     * Ascending by geoSectorCity; "" defaults sort first.
     */
    static class GeoSectorCityAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoSectorCity.compareTo(b.geoSectorCity);
        }
    }

    /**
     * Descending by geoSectorCity; "" defaults sort last.
     */
    static class GeoSectorCityDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoSectorCity.compareTo(b.geoSectorCity) * -1;
        }
    }

    /**
     * Ascending by geoSectorStreet.
     */
    static class GeoSectorStreetAsc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoSectorStreet.compareTo(b.geoSectorStreet);
        }
    }

    /**
     * Descending by geoSectorStreet via the negated compareTo.
     */
    static class GeoSectorStreetDesc implements Comparator<GroupHolder> {
        public int compare(GroupHolder a, GroupHolder b) {
            return a.geoSectorStreet.compareTo(b.geoSectorStreet) * -1;
        }
    }
}
