package uk.co.jalrolix.wikiapp.offline;

/**
 * An article of the offline wiki, as listed in the reading history: its page id and title.
 */
public class WikiItems {

	private Integer id;
	private String title;

	public WikiItems(Integer id, String title) {
		this.id = id;
		this.title = title;
	}

	public Integer getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
