package listeners;

/** Taps in the server list: a config row (its category's position) or a category row. */
public interface CategoryClickListener {
    void onItemClick(int pos);

    void onCategoryClick(int pos);
}
