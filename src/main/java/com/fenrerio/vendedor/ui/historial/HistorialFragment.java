/*
 * Shows the signed-in seller's transactions since the most recent noon, kept live from Firestore,
 * and lets the seller revert their own sales. onCreateView reads the user ID from default shared
 * preferences and builds the adapter from a query over the transactions collection filtered on
 * that ID. onStart begins the adapter's snapshot listening and onDestroyView stops it, so rows
 * only update between those calls. Each row's view holder picks a title and HTML message by
 * transaction type and nests a small adapter listing the products. A revert chosen from a row's
 * popup menu passes through a confirmation dialog into revertTransaction, which updates today's
 * summary and the transaction document together.
 */
package com.fenrerio.vendedor.ui.historial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.fenrerio.admin.models.TransferProduct;
import com.fenrerio.vendedor.Constant;
import com.fenrerio.vendedor.FirebaseAdmin;
import com.fenrerio.vendedor.R;
import com.fenrerio.vendedor.models.ProductsSellers;
import com.fenrerio.vendedor.models.Transaction;
import com.fenrerio.vendedor.models.UserResume;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HistorialFragment extends Fragment {
    /**
     * Built once in onCreateView by getFirestoreRecyclerAdapter; the lifecycle methods below start
     * and stop its listener.
     */
    private FirestoreRecyclerAdapter adapter;
    private RecyclerView rvTransactions;
    /**
     * Seller ID stored under "userID" in default shared preferences. It filters the query, decides
     * which rows get the revert menu and which way a transfer message reads, and names the summary
     * document a revert writes.
     */
    private String userID;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historial, container, false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Must be read before the adapter is built, because the query takes the value it has at
        // that moment.
        userID = sharedPreferences.getString("userID", null);

        rvTransactions = view.findViewById(R.id.rvTransactions);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Reverse layout draws position 0, the oldest transaction under the query's ascending date
        // order, at the bottom, so newer transactions appear above it.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        rvTransactions.setLayoutManager(linearLayoutManager);
        adapter = getFirestoreRecyclerAdapter();
        rvTransactions.setAdapter(adapter);

        // When new snapshot items arrive, jumps to the first inserted one if nothing is fully
        // visible yet or if it landed at the end. Example: after one insert the list holds 5
        // items, so itemCountRV is 4; an insert at positionStart 4 scrolls, an insert at 2 does
        // not unless lastVisiblePosition is -1.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int itemCountRV = adapter.getItemCount() - 1;
                int lastVisiblePosition =
                        linearLayoutManager.findLastCompletelyVisibleItemPosition();
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (itemCountRV))) {
                    rvTransactions.scrollToPosition(positionStart);
                }
            }
        });
        return view;
    }

    /**
     * Builds the live adapter over transactions dated after the latest noon that list userID among
     * their participants.
     */
    private FirestoreRecyclerAdapter getFirestoreRecyclerAdapter() {
        Date now = new Date();
        Calendar calendarNow = GregorianCalendar.getInstance();
        calendarNow.setTime(now);

        Calendar calendarStart = Calendar.getInstance();
        // Noon is the day's cut-off. Before midday the window reaches back to yesterday's noon;
        // from midday on it starts at today's. Example: at 09:30 on the 10th the start is 12:00 on
        // the 9th, while at 15:10 on the 10th it is 12:00 on the 10th.
        if (calendarNow.get(Calendar.HOUR_OF_DAY) < 12) { //MENOR A 12 DEL DIA
            calendarStart.set(calendarNow.get(Calendar.YEAR), calendarNow.get(Calendar.MONTH),
                    calendarNow.get(Calendar.DAY_OF_MONTH), 12, 0);
            // Calendar.add carries across month and year ends, so 08:00 on the 1st gives noon on
            // the last day of the previous month.
            calendarStart.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            calendarStart.set(calendarNow.get(Calendar.YEAR), calendarNow.get(Calendar.MONTH),
                    calendarNow.get(Calendar.DAY_OF_MONTH), 12, 0);
        }
        // The window starts at 12:00:00.000, not at the seconds the calendar was created with.
        calendarStart.set(Calendar.SECOND, 0);
        calendarStart.set(Calendar.MILLISECOND, 0);
        Date start = calendarStart.getTime();

        // orderBy and the inequality filter use the same "date" field, as Firestore requires for a
        // range query. whereGreaterThan is strict, so a transaction stamped exactly at the start
        // is left out.
        Query query = FirebaseAdmin.getFirestoreReference().collection(getString(R.string.transactionsCollection))
                .orderBy("date").whereGreaterThan("date", start).whereArrayContains("transactionParticipants", userID);

        FirestoreRecyclerOptions<Transaction> option = new FirestoreRecyclerOptions.Builder<Transaction>()
                .setQuery(query, Transaction.class)
                .build();

        // FirebaseUI maps each snapshot document to a Transaction and the holder renders it; rows
        // change as the query's results change.
        return new FirestoreRecyclerAdapter<Transaction, TransactionViewHolder>(option) {
            @Override
            protected void onBindViewHolder(@NonNull TransactionViewHolder holder, int position, @NonNull Transaction model) {
                holder.setData(model);
            }

            @NonNull
            @Override
            public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false);
                return new TransactionViewHolder(view);
            }
        };
    }

    /**
     * Undoes a sale by crediting the products back to today's summary and marking the transaction
     * cancelled. The summary is read and both documents are written in one Firestore transaction,
     * so a change made to the summary meanwhile is not overwritten, and either both documents
     * change or neither does. If it fails, nothing is written and an error is shown.
     */
    private void revertTransaction(Transaction transaction) {
        FirebaseFirestore firebaseFirestore = FirebaseAdmin.getFirestoreReference();

        firebaseFirestore.runTransaction(firestoreTransaction -> {
            // The summary is read through firestoreTransaction, and Firestore requires all such
            // reads to come before any write in the same transaction. The document is keyed by the
            // user who created the sale.
            UserResume userResume = firestoreTransaction.get(firebaseFirestore.collection(getString(R.string.todayCollection)).document(transaction.getGeneratedUserID())).toObject(UserResume.class);

            // Returns the sold units to the remaining stock total. Example: remaining 20 and a
            // sale of 3 gives 23.
            userResume.setRemaining_total(userResume.getRemaining_total() + transaction.getTransactionTotalProducts());

            // Money is undone by payment type. Cash lowers sold. Didi cash lowers sold plus the
            // Didi money and unit totals. Any other type lowers only the Didi card totals.
            // Example: a Didi cash sale of 3 units for 90 takes sold from 500 to 410, soldDidi
            // from 200 to 110 and productsSellDidi from 10 to 7.
            if (transaction.getTransactionTypeSell() == Constant.TRANSACTION_TYPE_SALE_CASH) { //VENDIO
                userResume.setSold(userResume.getSold() - transaction.getTransactionTotalMoney());
            } else if (transaction.getTransactionTypeSell() == Constant.TRANSACTION_TYPE_SALE_CASH_DIDI) { //VENDIO DIDI EFECTIVO
                userResume.setSold(userResume.getSold() - transaction.getTransactionTotalMoney());
                userResume.setSoldDidi(userResume.getSoldDidi() - transaction.getTransactionTotalMoney());
                userResume.setProductsSellDidi(userResume.getProductsSellDidi() - transaction.getTransactionTotalProducts());
            } else {
                userResume.setSoldDidiCard(userResume.getSoldDidiCard() - transaction.getTransactionTotalMoney());
                userResume.setProductsSellDidiCard(userResume.getProductsSellDidiCard() - transaction.getTransactionTotalProducts());
            }

            // Adds each sold product's quantity back to every assigned entry with the same id. A
            // product with no matching entry changes nothing. The entries are edited in place
            // inside userResume, so the set below writes them.
            for (int z = 0; z < transaction.getProductsList().size(); z++) {
                for (int x = 0; x < userResume.getAssigned().size(); x++) {
                    if (userResume.getAssigned().get(x).getId().equals(transaction.getProductsList().get(z).getId())) {
                        ProductsSellers productsSellers = userResume.getAssigned().get(x);
                        productsSellers.setRemaining(productsSellers.getRemaining() + transaction.getProductsList().get(z).getQuantity());
                    }
                }
            }

            // The in-memory Transaction is marked cancelled and written whole. Its creator is
            // recorded as the one who cancelled it. Once the snapshot reaches the list, setData
            // hides the menu for it because it is now cancelled.
            transaction.setTransactionCanceled(true);
            transaction.setTransactionCanceledDate(new Date());
            transaction.setTransactionCanceledUserID(transaction.getGeneratedUserID());
            transaction.setTransactionCanceledUserName(transaction.getGeneratedUserName());
            DocumentReference docRefTransactionNotification = firebaseFirestore.collection(getString(R.string.transactionsCollection)).document(transaction.getTransactionID());
            DocumentReference docRefToday = firebaseFirestore.collection(getString(R.string.todayCollection)).document(userID);

            // Both writes come after the only read and are committed together when the function
            // returns.
            firestoreTransaction.set(docRefToday, userResume);
            firestoreTransaction.set(docRefTransactionNotification, transaction);
            // The result value is not used; the listeners only react to success or failure.
            return null;
        }).addOnSuccessListener(result -> {
            // The answer may come after the user left this screen, with nothing left to show it on.
            if (getView() != null) Constant.showSnackbar(rvTransactions, "Transacción revertida correctamente", ContextCompat.getColor(getContext(), R.color.snackBarGreen));
        }).addOnFailureListener(e -> {
            // runTransaction's task also fails when the function itself throws, so such errors end
            // up here as well.
            if (getView() != null) Constant.showSnackbar(rvTransactions, "Ocurrió un error procesando la operación, inténtalo nuevamente", ContextCompat.getColor(getContext(), R.color.snackBarRed));
        });
    }

    /**
     * One transaction row. Its views are looked up once in the constructor, and setData refills
     * them on each bind.
     */
    class TransactionViewHolder extends RecyclerView.ViewHolder {
        private View view;
        TextView lblTransactionTitle, lblTransactionAdminName, lblTransactionDate, lblTransactionMessage;
        ImageButton btnTransactionMore;
        RecyclerView rvProductTransaction;
        AdapterTransactionProductsItems adapterItems;

        TransactionViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            lblTransactionTitle = view.findViewById(R.id.lblTransactionTitle);
            lblTransactionAdminName = view.findViewById(R.id.lblTransactionAdminName);
            lblTransactionDate = view.findViewById(R.id.lblTransactionDate);
            btnTransactionMore = view.findViewById(R.id.btnTransactionMore);
            lblTransactionMessage = view.findViewById(R.id.lblTransactionMessage);
            rvProductTransaction = view.findViewById(R.id.rvProductTransaction);
            // The row's products are shown three per line, with horizontal dividers.
            rvProductTransaction.setLayoutManager(new GridLayoutManager(getContext(), 3));
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL);
            rvProductTransaction.addItemDecoration(dividerItemDecoration);
        }

        /**
         * Runs on every bind. Each call replaces the nested adapter, the popup menu and the
         * button's click listener, so a recycled row never keeps a previous transaction's menu.
         */
        void setData(Transaction transaction) {
            ArrayList<TransferProduct> transaction_list = transaction.getProductsList();

            // Sorts the model's own list in place by orderList, ascending. revertTransaction later
            // walks this same sorted list. Integer.compare avoids the overflow that subtracting
            // the two values could cause.
            Collections.sort(transaction_list, (o1, o2) -> Integer.compare(o1.getOrderList(), o2.getOrderList()));

            adapterItems = new AdapterTransactionProductsItems(getContext(), transaction_list);
            rvProductTransaction.setAdapter(adapterItems);

            // Revert is offered only for live sales this user created, and never for ones an admin
            // made on the user's behalf.
            btnTransactionMore.setVisibility(transaction.getType() != Constant.TRANSACTION_TYPE_SALE || transaction.getTransactionCanceled() || transaction.getTransactionGenerateForAdmin() ||
                    !transaction.getGeneratedUserID().equals(userID) ? View.GONE : View.VISIBLE);

            // Only hour, minute and the AM/PM marker are shown, in Mexican Spanish. The query
            // window never spans more than a day.
            String date = new SimpleDateFormat("h:mm a", Locale.forLanguageTag("es-MX")).format(transaction.getDate());

            lblTransactionAdminName.setVisibility(transaction.getTransactionGenerateForAdmin() ? View.VISIBLE : View.GONE);
            // The text is set even when the label is hidden, so it is ready whenever the row shows
            // an admin operation.
            lblTransactionAdminName.setText("Operación realizada por " + transaction.getTransactionGenerateAdminName());
            lblTransactionDate.setText(date);
            // These defaults stay in place for types the switch leaves alone. A received transfer
            // appends to the bold creator name.
            String title = "Transferencia de producto";
            String message =  "<b>" + transaction.getGeneratedUserName() + "</b>";
            String authorizationStatus;

            switch (transaction.getType()) {
                case Constant.TRANSACTION_TYPE_ASSIGN_PRODUCT_INITIAL:
                    title = "Asignación inicial";
                    message = "El administrador te asignó <b>" + transaction.getTransactionTotalProducts() + "</b> tamales a tu cuenta";
                    break;
                case Constant.TRANSACTION_TYPE_ASSIGN_PRODUCT:
                    title = "Asignación de producto";
                    message = "El administrador te asignó <b>" + transaction.getTransactionTotalProducts() + "</b> tamales a tu cuenta";
                    break;
                case Constant.TRANSACTION_TYPE_REMOVE_PRODUCT:
                    title = "Retiro de producto";
                    message = "El administrador te retiró <b>" + transaction.getTransactionTotalProducts() + "</b> tamales de tu cuenta";
                    break;
                case Constant.TRANSACTION_TYPE_SALE:
                    title = "Venta";
                    // The plural "es" is added only above one unit, so 0 and 1 both read "tamal".
                    // Any sell type above cash counts as Didi. Example: 3 units for 150 on a Didi
                    // card reads "Vendiste 3 tamales por un total de $150.00 para Didi pagado con
                    // tarjeta".
                    message = "Vendiste <b>" + transaction.getTransactionTotalProducts() + "</b> tamal" + (transaction.getTransactionTotalProducts() > 1 ? "es" : "") +
                            " por un total de <b>" + (NumberFormat.getCurrencyInstance(new Locale("es", "mx"))).format(transaction.getTransactionTotalMoney()) + "</b>" +
                            (transaction.getTransactionTypeSell() > Constant.TRANSACTION_TYPE_SALE_CASH ? " para <b>Didi</b> " + (transaction.getTransactionTypeSell() == Constant.TRANSACTION_TYPE_SALE_CASH_DIDI ? "pagado en <b>efectivo</b>" : "pagado con <b>tarjeta</b>") : "");
                    break;
                case Constant.TRANSACTION_TYPE_TRANSFER:
                    // The wording depends on who created the transfer. The creator sees
                    // "Transferiste N tamales a X", and the recipient sees the creator's bold name
                    // followed by "te transfirió N tamales".
                    if (transaction.getGeneratedUserID().equals(userID)) {
                        message = "Transferiste <b>" + transaction.getTransactionTotalProducts() + "</b> tamal" + (transaction.getTransactionTotalProducts() > 1 ? "es a " : " a ") +
                                transaction.getForUserName();
                    } else {
                        message += " te transfirió <b>" + transaction.getTransactionTotalProducts() + "</b> tamal" + (transaction.getTransactionTotalProducts() > 1 ? "es " : "");
                    }
                    break;
                // Three states. Authorized is when getAuthorized is true. Denied is when it is
                // false and authorizedBy is non-empty. Pending is when authorizedBy is empty. Only
                // the first two put a status line before the time.
                case Constant.TRANSACTION_TYPE_TRANSFER_AUTHORIZATION:
                    authorizationStatus = null;
                    if (transaction.getAuthorized()) {
                        authorizationStatus = "Autorizada por " + transaction.getAuthorizedBy() + "\n";
                        title = "Transferencia autorizada";
                    } else {
                        if (transaction.getAuthorizedBy().length() > 0) {
                            authorizationStatus = "Denegada por " + transaction.getAuthorizedBy() + "\n";
                            title = "Transferencia no autorizada";
                        } else {
                            title = "Transferencia esperando autorización";
                        }

                    }

                    lblTransactionDate.setText((authorizationStatus == null ? "" : authorizationStatus) + date);

                    // Denied transfers also say the products went back to the sender; authorized
                    // and pending ones add nothing at the end.
                    message = (!transaction.getAuthorized() ?
                            ((transaction.getAuthorizedBy().length() > 0) ? "Denegaron tu transacción de <b>" : "Esperando autorización para transferir <b>")
                            : "Transferiste <b>") +
                            transaction.getTransactionTotalProducts() +
                            "</b> tamal" + (transaction.getTransactionTotalProducts() > 1 ? "es a " : " a ") +
                            "<b>" + transaction.getForUserName() + "</b>"
                            + ((transaction.getAuthorized() || transaction.getAuthorizedBy().length() <= 0) ? "" : ", los productos se regresaron a tu cuenta");

                    btnTransactionMore.setVisibility(View.GONE);
                    break;
                default:
                    title = "";
                    break;
            }

            // Cancelled transactions keep their type title with " - CANCELADA" appended, and the
            // default case shows only the suffix.
            lblTransactionTitle.setText(title + (transaction.getTransactionCanceled() ? " - CANCELADA" : ""));
            // Html.fromHtml turns the <b> tags built above into bold spans.
            lblTransactionMessage.setText(Html.fromHtml(message));

            ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.popUp);
            // The popup is anchored to the row's menu button and uses the popUp style.
            PopupMenu popupMenu = new PopupMenu(ctw, btnTransactionMore, Gravity.LEFT);
            MenuInflater inflater = popupMenu.getMenuInflater();

            popupMenu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.transaction_revert) {
                    // A confirmation dialog that cannot be dismissed by tapping outside. Only the
                    // positive button starts the revert, and the negative one just closes.
                    new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom))
                            .setTitle("Revertir transacción")
                            .setMessage("¿Estás seguro de querer revertir esta transacción? ")
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> revertTransaction(transaction))
                            .setNegativeButton(android.R.string.no, null)
                            .setIcon(R.drawable.ic_alert)
                            .setCancelable(false)
                            .show();
                }
                // Returning false reports the item as not consumed; the dialog has already been
                // shown by then.
                return false;
            });

            inflater.inflate(R.menu.transaction_options, popupMenu.getMenu());

            // The button is visible only for rows that pass the revert rule above, so only those
            // rows can reach the menu.
            btnTransactionMore.setOnClickListener(v -> popupMenu.show());
        }
    }

    /**
     * Lists one line per product, showing its name and quantity, in the order of the list it was
     * given. It keeps a reference to that list rather than copying it.
     */
    public class AdapterTransactionProductsItems extends RecyclerView.Adapter<AdapterTransactionProductsItems.MainViewHolder> {

        ArrayList<TransferProduct> products;
        LayoutInflater inflater;

        public AdapterTransactionProductsItems(Context context, ArrayList<TransferProduct> products) {
            this.inflater = LayoutInflater.from(context);
            this.products = products;
        }

        @NonNull
        @Override
        public MainViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.item_product_assign_resume, viewGroup, false);
            return new MainViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MainViewHolder myViewHolder, int i) {
            // Name and quantity come from the same TransferProduct at position i; the quantity is
            // converted to text so it is not taken for a resource ID.
            myViewHolder.lblProduct1Resume.setText(products.get(i).getProduct_name());
            myViewHolder.lblQuantity1Resume.setText(String.valueOf(products.get(i).getQuantity()));
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        class MainViewHolder extends RecyclerView.ViewHolder {

            TextView lblProduct1Resume, lblQuantity1Resume;

            public MainViewHolder(@NonNull View itemView) {
                super(itemView);

                lblProduct1Resume = itemView.findViewById(R.id.lblProduct1Resume);
                lblQuantity1Resume = itemView.findViewById(R.id.lblQuantity1Resume);
            }
        }
    }

    /**
     * Starts the snapshot listener built in onCreateView. notifyDataSetChanged then asks the list
     * to rebind whatever rows it already holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("CICLO VIDA", "onStart");
        adapter.startListening();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Stops the listener along with the view, so snapshots no longer reach views that are
        // gone.
        super.onDestroyView();
        Log.d("CICLO VIDA", "onDestroyView");
        adapter.stopListening();
    }
}
