// Stand-in for Cloud Firestore's client (not served here): an in-memory document database for one process. Written from this project's callers.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * An immutable filter and ordering over one collection; each where/orderBy returns a new query.
 * Results are ordered by the orderBy fields in turn, then by any inequality field not ordered
 * on (ascending), then by document id. Documents lacking an orderBy field are left out.
 */
public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private enum Operator {
        EQUAL,
        NOT_EQUAL,
        GREATER,
        GREATER_OR_EQUAL,
        ARRAY_CONTAINS,
        ARRAY_CONTAINS_ANY
    }

    private static final class Filter {
        final String field;
        final Operator operator;
        final Object value;

        Filter(String field, Operator operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }

        boolean isInequality() {
            return operator == Operator.NOT_EQUAL || operator == Operator.GREATER
                    || operator == Operator.GREATER_OR_EQUAL;
        }

        boolean matches(Map<String, Object> data) {
            Object actual = data.get(field);
            switch (operator) {
                case EQUAL:
                    return Mapper.same(actual, value);
                case NOT_EQUAL:
                    return data.containsKey(field) && !Mapper.same(actual, value);
                case GREATER:
                    return Mapper.comparable(actual, value) && Mapper.compare(actual, value) > 0;
                case GREATER_OR_EQUAL:
                    return Mapper.comparable(actual, value) && Mapper.compare(actual, value) >= 0;
                case ARRAY_CONTAINS:
                    return actual instanceof List && Mapper.containsSame((List<?>) actual, value);
                case ARRAY_CONTAINS_ANY:
                    if (actual instanceof List) {
                        for (Object wanted : (List<?>) value) {
                            if (Mapper.containsSame((List<?>) actual, wanted)) {
                                return true;
                            }
                        }
                    }
                    return false;
                default:
                    throw new IllegalStateException("Unknown operator " + operator);
            }
        }
    }

    private static final class Order {
        final String field;
        final boolean descending;

        Order(String field, boolean descending) {
            this.field = field;
            this.descending = descending;
        }
    }

    final FirebaseFirestore firestore;
    final String collection;
    private final List<Filter> filters;
    private final List<Order> orders;

    Query(FirebaseFirestore firestore, String collection) {
        this(firestore, collection, Collections.emptyList(), Collections.emptyList());
    }

    private Query(FirebaseFirestore firestore, String collection, List<Filter> filters, List<Order> orders) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, Operator.EQUAL, value);
    }

    public Query whereNotEqualTo(String field, Object value) {
        return where(field, Operator.NOT_EQUAL, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, Operator.GREATER, value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, Operator.GREATER_OR_EQUAL, value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, Operator.ARRAY_CONTAINS, value);
    }

    public Query whereArrayContainsAny(String field, List<? extends Object> values) {
        // An empty list is accepted here and simply matches no document, while Firestore throws
        // IllegalArgumentException for an empty array-contains-any list.
        return where(field, Operator.ARRAY_CONTAINS_ANY, values);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> newOrders = new ArrayList<>(orders);
        newOrders.add(new Order(field, direction == Direction.DESCENDING));
        return new Query(firestore, collection, filters, Collections.unmodifiableList(newOrders));
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = run();
        return FirebaseFirestore.later(
                new QuerySnapshot(documents, DocumentChange.between(Collections.emptyList(), documents)), null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    /** Hears the result now and after every write that changes its documents, their data or order. */
    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges,
            EventListener<QuerySnapshot> listener) {
        return firestore.listen(new FirebaseFirestore.Watch() {
            private List<QueryDocumentSnapshot> last;

            @Override
            void refresh() {
                List<QueryDocumentSnapshot> now = run();
                List<DocumentChange> changes =
                        DocumentChange.between(last == null ? Collections.emptyList() : last, now);
                if (last != null && changes.isEmpty()) {
                    return;
                }
                last = now;
                QuerySnapshot snapshot = new QuerySnapshot(now, changes);
                deliver(() -> listener.onEvent(snapshot, null));
            }
        });
    }

    private Query where(String field, Operator operator, Object value) {
        List<Filter> newFilters = new ArrayList<>(filters);
        newFilters.add(new Filter(field, operator, Mapper.toStored(value)));
        return new Query(firestore, collection, Collections.unmodifiableList(newFilters), orders);
    }

    /** The matching documents, in result order. */
    private List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : firestore.readAll(collection).entrySet()) {
            if (matches(document.getValue())) {
                result.add(new QueryDocumentSnapshot(document.getKey(), document.getValue()));
            }
        }
        result.sort(comparator());
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        for (Order order : orders) {
            if (!data.containsKey(order.field)) {
                return false;
            }
        }
        for (Filter filter : filters) {
            if (!filter.matches(data)) {
                return false;
            }
        }
        return true;
    }

    private Comparator<QueryDocumentSnapshot> comparator() {
        List<Order> keys = new ArrayList<>(orders);
        for (Filter filter : filters) {
            if (filter.isInequality() && keys.stream().noneMatch(order -> order.field.equals(filter.field))) {
                keys.add(new Order(filter.field, false));
            }
        }
        return (first, second) -> {
            for (Order key : keys) {
                int result = Mapper.compare(first.data.get(key.field), second.data.get(key.field));
                if (result != 0) {
                    return key.descending ? -result : result;
                }
            }
            // The final tiebreak is always ascending by id here, while Firestore orders document
            // names in the direction of the last orderBy, so descending queries list tied
            // documents in the opposite order.
            return first.getId().compareTo(second.getId());
        };
    }
}
