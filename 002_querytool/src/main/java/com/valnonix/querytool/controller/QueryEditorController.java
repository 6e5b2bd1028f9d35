/*
 * Runs one SQL editor tab: a code editor with syntax highlighting, auto-completion and
 * find/replace, plus a result grid with filtering, custom sorting, copying and export. FXML
 * injection calls initialize first. The owner then sets the connection and callbacks, and must
 * call configure before any query runs, because handleExecute uses the report service that
 * configure builds; dispose tears the tab down. handleExecute takes the selected text or the
 * statement around the caret and asks for any :name parameters. It runs the query on a worker
 * thread, then on the FX thread rebuilds the columns and the rows → filtered → sorted list chain.
 * Highlighting is one pipeline: computeStyleSpans layers syntax classes, the search matches with
 * currentMatch, and executedRange, and refreshHighlighting recomputes it on one background thread.
 */
package com.valnonix.querytool.controller;

import com.valnonix.querytool.model.Connection;
import com.valnonix.querytool.model.LicenseInfo;
import com.valnonix.querytool.model.QueryResult;
import com.valnonix.querytool.service.BIPublisherReportService;
import com.valnonix.querytool.service.ConnectionService;
import com.valnonix.querytool.service.ExportService;
import com.valnonix.querytool.service.LicenseService;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;
import org.reactfx.Subscription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fusion Studio Controller
 */
public class QueryEditorController
{
  private static final Logger LOG = LoggerFactory.getLogger(QueryEditorController.class);

  /**
   * Serves three uses: the keyword alternation in PATTERN, the prefix candidates in suggestionsFor
   * (offered in array order), and the first ten entries that Ctrl+Space shows when there is no
   * prefix, which are SELECT through ORDER. Reordering the array changes that Ctrl+Space list.
   */
  private static final String[] KEYWORDS = new String[]{
      "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "LIKE", "BETWEEN", "ORDER", "BY", "GROUP", "HAVING", "JOIN",
      "LEFT", "RIGHT", "INNER", "OUTER", "ON", "AS", "DISTINCT", "UNION", "ALL", "LIMIT", "OFFSET", "WITH",
      "CASE", "WHEN", "THEN", "ELSE", "END", "IS", "NULL", "EXISTS", "ANY", "SOME",
      "INDEX", "VIEW", "FUNCTION", "TRIGGER", "CONSTRAINT", "PRIMARY", "KEY", "FOREIGN", "REFERENCES", "UNIQUE",
      "CHECK", "DEFAULT", "AUTO_INCREMENT", "IDENTITY",
      // Data types
      "VARCHAR", "VARCHAR2", "CHAR", "NUMBER", "INTEGER", "INT", "DECIMAL", "NUMERIC", "FLOAT", "DOUBLE",
      "DATE", "TIMESTAMP", "CLOB", "BLOB", "BOOLEAN",
      // Functions
      "COUNT", "SUM", "AVG", "MIN", "MAX", "UPPER", "LOWER", "SUBSTR", "SUBSTRING", "TRIM", "LTRIM", "RTRIM",
      "LENGTH", "CONCAT", "COALESCE", "NVL", "DECODE", "TO_CHAR", "TO_DATE", "TO_NUMBER", "CAST", "CONVERT",
      // Sort order
      "ASC", "DESC", "NULLS", "FIRST", "LAST",
      "ROWNUM", "FETCH", "NEXT", "ROWS", "ONLY", "FOR", "UPDATE", "NOWAIT", "SKIP", "LOCKED", "PARTITION",
      "OVER", "WINDOW", "TRUE", "FALSE", "UNKNOWN"
  };

  /**
   * Each keyword must stand alone between word boundaries, so SELECT inside SELECTED is not
   * matched. For the text INDEX the alternation first tries IN, fails the trailing boundary
   * because D follows, and then backtracks to INDEX.
   */
  private static final String KEYWORD_PATTERN = "\\b(" + String.join("|", KEYWORDS) + ")\\b";
  /**
   * At each position the groups are tried in order: keyword, then single-quoted string with
   * backslash escapes, then line or block comment, then integer or decimal number. Once a string
   * or comment starts at a position it is consumed whole, so keywords inside it keep the string or
   * comment class. Matching ignores case, so select is styled like SELECT. Because of the leading
   * word boundary, the 1 in col1 is not a number.
   */
  private static final Pattern PATTERN = Pattern.compile(
      "(?<KEYWORD>" + KEYWORD_PATTERN + ")" +
          "|(?<STRING>'[^'\\\\]*(?:\\\\.[^'\\\\]*)*')" +
          "|(?<COMMENT>(?:--[^\\n]*|/\\*[^*]*\\*+(?:[^/*][^*]*\\*+)*/))" +
          "|(?<NUMBER>\\b\\d+(\\.\\d+)?\\b)",
      Pattern.CASE_INSENSITIVE);

  /**
   * Set by the owner of the tab. It is read for log lines, for the export file metadata through
   * connectionName, and by handleExecute, which refuses to run while it is null.
   */
  Connection connection;
  @FXML private TextField txtMaxRows;
  @FXML CodeArea sqlEditor;
  @FXML private Button btnExecute;
  @FXML private Button btnSave;
  @FXML private Button btnClear;
  @FXML private Button btnFormat;
  @FXML private TableView<Map<String, Object>> resultTable;
  @FXML private Label lblRowCount;
  @FXML private Label lblExecutionTime;
  @FXML private MenuButton btnExport;
  @FXML private ProgressIndicator loadingIndicator;
  @FXML private Button btnZoomIn;
  @FXML private Button btnZoomOut;
  @FXML private Button btnZoomReset;
  @FXML private Label lblErrorDisplay;

  /**
   * Built by configure from the connection service; it stays null until configure runs, and
   * handleExecute's worker thread calls it.
   */
  private BIPublisherReportService reportService;
  private ExportService exportService;
  private LicenseService licenseService;
  private QueryResult queryResult;
  /**
   * Receives every short status text from setStatus; when it is null, status messages are silently
   * dropped.
   */
  Consumer<String> statusListener;
  /**
   * Queued on the FX thread after a successful query once the license service reports the trial as
   * expired.
   */
  Runnable onTrialExpired;

  /**
   * Result data chain, rebuilt for each non-empty result: rows holds the raw maps, filteredRows
   * gets its predicate from the filter box, and sortedRows gets its comparator from sortColumn and
   * is what the table shows. Table row indexes therefore refer to sortedRows order.
   */
  private ObservableList<Map<String, Object>> rows;
  private FilteredList<Map<String, Object>> filteredRows;
  private SortedList<Map<String, Object>> sortedRows;
  /**
   * Null until a save-as or open succeeds, and reset by handleClear; save writes to it directly
   * when set and otherwise asks for a path.
   */
  private File currentFile;
  /**
   * Kept so dispose can stop the debounced highlighting stream before the editor is emptied.
   */
  private Subscription highlightSubscription;
  /**
   * The auto-complete and find listeners are held in fields only so dispose can remove exactly
   * these instances.
   */
  private ChangeListener<String> editorTextListener;
  private ChangeListener<String> findTextListener;
  /** The scene-wide Escape filter and its scene, kept so that dispose can remove it. */
  private EventHandler<KeyEvent> escapeFilter;
  private Scene escapeFilterScene;

  @FXML
  private VBox searchPanel;
  @FXML private HBox replaceRow;
  @FXML private TextField txtFind;
  @FXML private TextField txtReplace;
  @FXML private Label lblSearchCount;
  @FXML private ToggleButton btnCaseSensitive;
  @FXML private ToggleButton btnWholeWord;
  @FXML private FontAwesomeIconView iconToggleReplace;
  @FXML private Button btnToggleReplace;

  @FXML private TextField txtFilter;
  @FXML private Button btnClearFilter;
  @FXML private Label lblFilterStatus;
  @FXML private ComboBox<String> cmbFindColumn;

  /**
   * Search hits as [start, end) offsets into the editor text, filled by runSearch in ascending,
   * non-overlapping order. applySearchHighlights depends on that order for its forward-only
   * cursor.
   */
  private List<IndexRange> matches = new ArrayList<>();
  /**
   * Index into matches of the hit drawn with the current-match style; -1 means no current hit, and
   * it is reset whenever matches becomes empty.
   */
  private int currentMatch = -1;
  /**
   * Restarted on each find-text change and on each editor edit while the panel is open, so a
   * search runs 300 ms after the last keystroke and not once per key.
   */
  private PauseTransition searchDebounce;
  /**
   * Editor font size in pixels. Zooming moves it by 2, in only while below 24 and out only while
   * above 8, so from 13 it steps through odd sizes from 7 to 25. Reset returns it to 13.
   */
  private int fontSize = 13;

  // Callback to notify tab name change
  Consumer<String> fileNameListener;

  // Callback to notify content dirty state change
  private boolean dirty = false;
  /**
   * Told true on the first edit after a clean state, and false after a save, an open or a clear.
   */
  Consumer<Boolean> dirtyListener;

  // Filter debounce transition
  private PauseTransition filterDebounce;

  // Track execution start time
  private long executionStartTime;

  // Reusable executor for background syntax highlighting
  private ExecutorService highlightExecutor = 
    Executors.newSingleThreadExecutor(runnable -> {
      // A single daemon thread, so highlight jobs run one at a time in submission order and never
      // keep the JVM alive on exit.
      Thread thread = new Thread(runnable);
      thread.setDaemon(true);
      thread.setName("SyntaxHighlightingThread");
      return thread;
    });

  /**
   * Range of the currently executed query in the editor.
   * Used to highlight the executed SQL statement.
   */
  private IndexRange executedRange = null;

  /**
   * Column whose header was last clicked.
   */
  private TableColumn<Map<String, Object>, ?> selectedColumn;

  /**
   * Auto-complete popup and suggestion list
   */
  private Popup autoCompletePopup;
  private ListView<String> suggestionList;
  private String completionPrefix; // The word being completed

  /**
   * Last executed SQL query.
   */
  private String lastQuery;

  /**
   * Parameter values entered in the parameters dialog, used to prefill it next time.
   * Key: Parameter name (without colon), Value: User provided value
   */
  private Map<String, String> parameterValues = new HashMap<>();

  /**
   * Wires up every behaviour of the tab; FXML calls it once the annotated fields are injected, so
   * none of them is null here except the optional filter and find-column controls, which are
   * checked.
   */
  @FXML
  public void initialize()
  {
    LOG.info("Initializing query editor controller");
    
    // Track initialization time
    final long initStartTime = System.currentTimeMillis();

    // Configure SQL editor with line numbers
    sqlEditor.setParagraphGraphicFactory(LineNumberFactory.get(sqlEditor));
    // Wrapping stays off so each paragraph has exactly one line number from the graphic factory.
    sqlEditor.setWrapText(false);

    // Load CSS for SQL editor
    
    try {
      // If the stylesheet resource is missing, getResource returns null and the call throws; the
      // catch below logs it and the editor keeps running unstyled.
      String cssPath = getClass().getResource("/css/styles.css").toExternalForm();
      sqlEditor.getStylesheets().add(cssPath);
      LOG.debug("Loaded stylesheet for SQL editor: {}", cssPath);
    } catch (Exception e) {
      LOG.error("Failed to load stylesheet for SQL editor", e);
    }

    // Add syntax highlighting listener (to apply automatic syntax highlighting)
    highlightSubscription = sqlEditor
        .multiPlainChanges()
        .successionEnds(Duration.ofMillis(500))
        .subscribe(changes -> refreshHighlighting());

    // Set placeholder text initially (Prompt Text)
    sqlEditor.replaceText("Enter your SQL Query");

    // dynamic placeholder logic: Clear on focus if it's still the placeholder
    sqlEditor.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
      // The placeholder is real editor text, not a prompt, so it is removed only if the text still
      // equals it exactly. Clearing it is a real text change, so the dirty listener then reports
      // the tab as changed.
      if (isFocused && sqlEditor.getText().equals("Enter your SQL Query"))
        sqlEditor.clear();
    });

    // Also handle mouse pressed to clear placeholder even if already focused but lost content visibility
    sqlEditor.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
      if (sqlEditor.getText().equals("Enter your SQL Query"))
        sqlEditor.clear();
    });

    // Track content dirty state
    this.dirty = false; // Explicitly reset dirty flag for new controller instances
    // Registered after the placeholder is written, so inserting the placeholder does not count as
    // an edit. The callback fires only on the clean-to-dirty transition, not on every keystroke,
    // until something resets dirty to false.
    sqlEditor.textProperty().addListener((observable, oldText, newText) -> {
      if (!dirty && newText != null && !newText.equals(oldText)) {
        dirty = true;
        if (dirtyListener != null)
          dirtyListener.accept(true);
      }
    });

    // Clear the executed query highlight when the user starts editing
    // Note: We use a filter to catch the event before the editor consumes/moves caret
    sqlEditor.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
      // Any click in the editor drops the executed-statement shading, and clearExecutedHighlight
      // repaints only when a range was actually set.
      clearExecutedHighlight();
    });

    // Use EventFilter so we can consume() the event before the editor handles it
    sqlEditor.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      // Handle Ctrl+Enter to execute
      if (event.isControlDown() && event.getCode() == KeyCode.ENTER) {
        // Consumed so the editor does not also insert a newline at the caret.
        handleExecute();
        event.consume();
        return;
      }

      // Handle Ctrl+Space manually - support showing suggestions even without a prefix
      if (event.isControlDown() && event.getCode() == KeyCode.SPACE) {
        try {
          String fullText = sqlEditor.getText();
          int caretPos = sqlEditor.getCaretPosition();
          // currentWordAt returns null when the character before the caret is not a letter, digit
          // or underscore, for example right after a space or at the start of the text.
          String prefix = currentWordAt(fullText, caretPos);

          // If we have a prefix, filter. Otherwise show top keywords/suggestions
          if (prefix != null && !prefix.isEmpty()) {
            List<String> suggestions = suggestionsFor(fullText, prefix);
            if (!suggestions.isEmpty()) {
              showSuggestions(suggestions, prefix);
            }
          } else {
            // Show top suggestions if no prefix
            List<String> suggestions = Arrays.asList(KEYWORDS);
            // With no prefix there is nothing to replace, so completionPrefix is empty and
            // applySuggestion inserts the choice at the caret. showSuggestions also sets the
            // prefix.
            if (!suggestions.isEmpty()) {
              completionPrefix = "";
              showSuggestions(suggestions.subList(0, Math.min(10, suggestions.size())), "");
            }
          }
        } catch (Exception e) {
          LOG.warn("Failed to trigger auto-completion", e);
        }
        // Consumed even when completion failed, so Ctrl+Space never reaches the editor's own
        // handling.
        event.consume(); // Prevent any default processing
        return;
      }

      // 1. Handle Auto-Complete Popup Navigation
      if (autoCompletePopup != null && autoCompletePopup.isShowing()) {
        // While the popup is open the editor keeps keyboard focus, so Up and Down move the list
        // selection here, stopping at the first and last entries. The event is consumed only when
        // the list has items; otherwise the return just skips the search keys and the editor still
        // moves its caret.
        switch (event.getCode()) {
          case DOWN:
            if (suggestionList != null && !suggestionList.getItems().isEmpty()) {
              int currentIndex = suggestionList.getSelectionModel().getSelectedIndex();
              if (currentIndex < suggestionList.getItems().size() - 1)
                suggestionList.getSelectionModel().select(currentIndex + 1);
              event.consume();
            }
            return;
          case UP:
            if (suggestionList != null && !suggestionList.getItems().isEmpty()) {
              int currentIndex = suggestionList.getSelectionModel().getSelectedIndex();
              if (currentIndex > 0)
                suggestionList.getSelectionModel().select(currentIndex - 1);
              event.consume();
            }
            return;
          // Enter or Tab accepts the highlighted suggestion. If none is selected the event is not
          // consumed, so the editor inserts its normal newline or tab.
          case ENTER:
          case TAB:
            if (suggestionList != null) {
              String selected = suggestionList.getSelectionModel().getSelectedItem();
              if (selected != null) {
                applySuggestion(selected);
                event.consume();
              }
            }
            return;
          // Left and Right close the popup without consuming, so the caret still moves.
          case RIGHT:
          case LEFT:
            hideSuggestions();
            return;
          default:
            break;
        }
      }

      // 2. Handle Search/Replace and Escape
      switch (event.getCode()) {
        // Escape is swallowed here only to close an open search panel; otherwise it falls through
        // to the editor and to the popup's own hide-on-escape.
        case ESCAPE:
          if (searchPanel.isVisible()) {
            hideSearchPanel();
            event.consume();
            return;
          }
          break;
        case F:
          if (event.isControlDown()) {
            handleFind();
            event.consume();
            return;
          }
          break;
        case H:
          if (event.isControlDown()) {
            handleReplace();
            event.consume();
            return;
          }
          break;
        // F3 needs no Ctrl: plain F3 goes to the next hit and Shift+F3 to the previous one, both
        // wrapping around.
        case F3:
          if (event.isShiftDown())
            findPrevious();
          else
            findNext();
          event.consume();
          return;
        default:
          break;
      }
    });

    // Auto-complete popup initialization
    autoCompletePopup = new Popup();
    // Auto-hide closes the popup when the user clicks elsewhere; with auto-fix off, the screen
    // coordinates computed in showSuggestions are used exactly as given.
    autoCompletePopup.setAutoHide(true);
    autoCompletePopup.setHideOnEscape(true);
    autoCompletePopup.setAutoFix(false);
    autoCompletePopup.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_TOP_LEFT);

    suggestionList = new ListView<>();
    suggestionList.setPrefWidth(250);
    suggestionList.setPrefHeight(200);
    suggestionList.setMaxHeight(200); // Cap height to ensure scrolling works
    // The list must not take focus, or typing would go to it; all keyboard navigation goes through
    // the editor's key filter above.
    suggestionList.setFocusTraversable(false);
    suggestionList.setMouseTransparent(false);
    suggestionList.setStyle(
        "-fx-background-color: white;" +
            "-fx-border-color: #cccccc;" +
            "-fx-border-width: 1px;" +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 8, 0, 0, 2);");
    // A single click is enough to accept an entry, because the list never holds the keyboard.
    suggestionList.setOnMouseClicked(event -> {
      if (event.getClickCount() == 1) {
        String selected = suggestionList.getSelectionModel().getSelectedItem();
        if (selected != null) {
          applySuggestion(selected);
        }
      }
    });
    autoCompletePopup.getContent().add(suggestionList);

    // Track editor typing for auto-show suggestions
    editorTextListener = (observable, oldText, newText) -> {
      // Check if we should show suggestions based on current word
      int caretPos = sqlEditor.getCaretPosition();
      // Suggestions appear once the word before the caret has two or more characters, for example
      // SE gives SELECT and SET-like matches. This also runs on programmatic edits such as
      // applySuggestion, open and format, which is why showSuggestions re-checks the prefix before
      // placing the popup.
      String currentWord = currentWordAt(newText, caretPos);
      if (currentWord != null && currentWord.length() >= 2) {
        List<String> suggestions = suggestionsFor(newText, currentWord);
        if (!suggestions.isEmpty())
          showSuggestions(suggestions, currentWord);
        else
          hideSuggestions();
      } else {
        hideSuggestions();
      }
    };
    sqlEditor.textProperty().addListener(editorTextListener);

    // Initialize export button state
    btnExport.setDisable(true);

    // Configure results table to allow cell selection
    resultTable.getSelectionModel().setCellSelectionEnabled(true);
    // Cell selection with single mode means the copy and double-click handlers below always act on
    // the first, and only, selected position.
    resultTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

    // Initialize with empty observable list
    resultTable.setItems(FXCollections.observableArrayList());

    // --- Setup Context Menu for Copy/Paste ---
    ContextMenu contextMenu = new ContextMenu();
    contextMenu.setStyle("-fx-background-color: white; -fx-padding: 5; -fx-border-color: #dee2e6; -fx-border-radius: 4;");
    
    MenuItem copyItem = new MenuItem("Copy Cell");
    copyItem.setOnAction(e -> copySelection());

    MenuItem copyRowItem = new MenuItem("Copy Row");
    copyRowItem.setOnAction(e -> {
      // Copies one row as tab-separated text in visible column order, without the S.No column. The
      // row index is a view index into sortedRows, so it is the row as filtered and sorted on
      // screen. A null cell becomes an empty field, so the tab count stays aligned.
      List<TablePosition> selectedCells = resultTable.getSelectionModel().getSelectedCells();
      if (!selectedCells.isEmpty()) {
        int rowIndex = selectedCells.get(0).getRow();
        StringBuilder rowData = new StringBuilder();
        boolean first = true;
        for (TableColumn<?, ?> column : resultTable.getColumns()) {
          // Skip the S.No column
          String header = columnTitle(column);
          if ("S.No".equals(header))
            continue;

          if (!first)
            rowData.append("\t");
          Object cellData = column.getCellData(rowIndex);
          rowData.append(cellData != null ? cellData.toString() : "");
          first = false;
        }
        copyToClipboard(rowData.toString());
      }
    });

    MenuItem copyColItem = new MenuItem("Copy Column");
    copyColItem.setOnAction(e -> {
      // Try to get column from cell selection, or if empty, use the last header selected
      List<TablePosition> selectedCells = resultTable.getSelectionModel().getSelectedCells();
      // Uses the column of the selected cell if there is one, or else the last header the user
      // pressed.
      @SuppressWarnings("unchecked")
      TableColumn<Map<String, Object>, ?> column = null;
      if (!selectedCells.isEmpty())
        column = (TableColumn<Map<String, Object>, ?>) selectedCells.get(0).getTableColumn();
      else if (selectedColumn != null)
        column = selectedColumn;      
      
      if (column != null) {
        StringBuilder colData = new StringBuilder();
        // Writes the header title, then one value per line with no trailing newline. rowCount is
        // the table's current item count, so only rows passing the filter are copied.
        colData.append(columnTitle(column)).append("\n");
        int rowCount = resultTable.getItems().size();
        for (int i = 0; i < rowCount; i++) {
          Object cellData = column.getCellData(i);
          colData.append(cellData != null ? cellData.toString() : "");
          if (i < rowCount - 1)
            colData.append("\n");
        }
        copyToClipboard(colData.toString());
      }
    });
    
    contextMenu.getItems().addAll(copyItem, copyRowItem, new SeparatorMenuItem(), copyColItem);
    
    // Recomputed on every opening: Copy Cell and Copy Column work from a selected cell or a
    // pressed header, while Copy Row needs a selected cell.
    contextMenu.setOnShowing(event -> {
      List<TablePosition> selectedCells = resultTable.getSelectionModel().getSelectedCells();
      boolean hasCell = !selectedCells.isEmpty();
      boolean hasHeaderSelection = (selectedColumn != null);
      copyItem.setDisable(!hasCell && !hasHeaderSelection);
      copyRowItem.setDisable(!hasCell);
      copyColItem.setDisable(!hasCell && !hasHeaderSelection);
    });
    
    resultTable.setContextMenu(contextMenu);

    // --- Excel-Style Keyboard Navigation & Scrolling ---
    resultTable.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      // Plain Left and Right arrows move the cell selection here and consume the key, so the
      // table's default handling does not also run. Horizontal scrolling is then adjusted on later
      // pulses, once the new selection has been laid out.
      if ((event.getCode() == KeyCode.RIGHT || event.getCode() == KeyCode.LEFT) &&
          !event.isControlDown() && !event.isShiftDown() && !event.isAltDown()) {
        
        // 1. Let the table handle the actual cell move first
        if (event.getCode() == KeyCode.RIGHT)
          resultTable.getSelectionModel().selectRightCell();
        else
          resultTable.getSelectionModel().selectLeftCell();
        
        event.consume(); 
        
        // 2. Schedule our scrolling logic after the layout/selection update
        Platform.runLater(() -> {
          List<TablePosition> selectedPos = resultTable.getSelectionModel().getSelectedCells();
          if (selectedPos.isEmpty())
            return;
            
          TableColumn<?, ?> selectedCol = selectedPos.get(0).getTableColumn();
          if (selectedCol == null || resultTable == null)
            return;

          // Defer scrolling twice more so it happens after the selection has reflowed
          Platform.runLater(() -> Platform.runLater(() -> {
            // Finds the table's horizontal scrollbar through the skin's style class; without a
            // visible one, all columns already fit and nothing is scrolled.
            ScrollBar hScroll = null;
            for (Node node : resultTable.lookupAll(".scroll-bar")) {
              if (node instanceof ScrollBar) {
                ScrollBar sb = (ScrollBar) node;
                if (sb.getOrientation() == Orientation.HORIZONTAL) {
                  hScroll = sb;
                  break;
                }
              }
            }
            if (hScroll == null || !hScroll.isVisible()) {
              LOG.debug("Horizontal scrollbar not found or not visible");
              return;
            }

            // The scroll value is used as a pixel offset. colX sums the widths of the visible leaf
            // columns left of the selected one. Example: widths 60, 150, 150 with the third
            // selected give colX 210; with viewport 300 at offset 0, 210 + 150 > 300, so the new
            // offset is min(max, 360 − 300 + 10) = 70.
            double scrollPos = hScroll.getValue();
            double viewportWidth = hScroll.getVisibleAmount();
            double totalRange = hScroll.getMax();
            
            double colX = 0;
            for (@SuppressWarnings("rawtypes") TableColumn col : resultTable.getVisibleLeafColumns()) {
              if (col == selectedCol)
                break;
              colX += col.getWidth();
            }
            double colWidth = selectedCol.getWidth();

            LOG.debug("Column: {}, X: {}, Width: {}, ScrollPos: {}, Viewport: {}, Max: {}", 
                columnTitle(selectedCol), colX, colWidth, scrollPos, viewportWidth, totalRange);

            // Keeps a 10 px gap between the revealed column and the viewport edge. Scrolling left
            // is clamped at 0 and scrolling right at the bar's maximum.
            double scrollMargin = 10;
            
            if (colX < scrollPos) {
              double newScroll = Math.max(0, colX - scrollMargin);
              hScroll.setValue(newScroll);
              LOG.debug("Adjusted scroll LEFT to: {}", newScroll);
            } else if (colX + colWidth > scrollPos + viewportWidth) {
              double newScroll = Math.min(totalRange, colX + colWidth - viewportWidth + scrollMargin);
              hScroll.setValue(newScroll);
              LOG.debug("Adjusted scroll RIGHT to: {}", newScroll);
            }
          }));
        });
      }
    });

    // Add keyboard handler for Ctrl+C
    resultTable.setOnKeyPressed(this::copyOnCtrlC);

    // A press that reaches the table forgets the remembered header column. Header presses with the
    // primary button are consumed in the header handlers, so they keep it.
    resultTable.setOnMousePressed(event -> selectedColumn = null);  

    // Add mouse listener to copy cell data to SQL Editor on Double-Click
    resultTable.setOnMouseClicked(event -> {
      // A primary double-click pastes the cell's text at the caret, replacing any editor
      // selection, and returns focus to the editor. Null cells paste nothing.
      if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
        List<TablePosition> selectedCells = resultTable.getSelectionModel().getSelectedCells();
        if (!selectedCells.isEmpty()) {
          TablePosition position = selectedCells.get(0);
          @SuppressWarnings("unchecked")
          TableColumn<Map<String, Object>, ?> column = (TableColumn<Map<String, Object>, ?>) position.getTableColumn();
          Object cellData = column.getCellData(position.getRow());
          if (cellData != null) {
            String textToPaste = cellData.toString();
            // Paste into the SQL Editor at the current cursor position
            sqlEditor.replaceSelection(textToPaste);
            sqlEditor.requestFocus();
          }
          event.consume();
        }
      }
    });

    // --- Search Logic ---
    // Debounce search execution
    searchDebounce = new PauseTransition(javafx.util.Duration.millis(300));
    // Search first, then repaint, so the spans are built from the new matches.
    searchDebounce.setOnFinished(event -> {
      runSearch();
      refreshHighlighting();
    });

    // Create reusable text listener (Keep it for dispose)
    findTextListener = (obs, oldVal, newVal) -> searchDebounce.playFromStart();

    // When find text changes, start debounce (instead of direct runSearch)
    txtFind.textProperty().addListener(findTextListener);

    // Case-Sensitive / Whole-Word toggles trigger immediate search
    btnCaseSensitive.selectedProperty().addListener((obs, oldVal, newVal) -> {
      // Toggling case or whole-word searches at once, without the debounce, since it is a single
      // click rather than typing.
      runSearch();
      refreshHighlighting();
    });

    btnWholeWord.selectedProperty().addListener((obs, oldVal, newVal) -> {
      runSearch();
      refreshHighlighting();
    });

    // When editor text changes, re-run the debounced search if the panel is open
    // (editing changes offsets)
    sqlEditor.textProperty().addListener((obs, oldVal, newVal) -> {
      // Edits move text offsets, so stored matches go stale; re-searching after the debounce keeps
      // highlights aligned while the panel is open.
      if (searchPanel.isVisible())
        searchDebounce.playFromStart();
    });

    // --- Filter Setup ---
    if (txtFilter != null) {
      // Filtering runs 300 ms after the last keystroke. It does nothing before the first non-empty
      // result, when the list chain does not exist yet.
      filterDebounce = new PauseTransition(javafx.util.Duration.millis(300));
      filterDebounce.setOnFinished(event -> {
        String filterText = txtFilter.getText();
        if (rows == null || sortedRows == null)
          return;
        
        final String lowerCaseFilter = (filterText == null) ? "" : filterText.toLowerCase().trim();
        // Case-insensitive substring test over every value in the row map; an empty filter accepts
        // all rows. Example: filter "sm" keeps a row holding "SMITH". The label then reads, say,
        // "Showing 3 of 10 rows", where the total is the unfiltered row count.
        filteredRows.setPredicate(row -> {
          if (lowerCaseFilter.isEmpty())
            return true;
          
          for (Object value : row.values()) {
            if (value != null && value.toString().toLowerCase().contains(lowerCaseFilter))
              return true;
          }
          return false;
        });
        
        int filtered = filteredRows.size();
        int total = rows.size();
        if (lowerCaseFilter.isEmpty())
          lblFilterStatus.setText("");
        else
          lblFilterStatus.setText(String.format("Showing %d of %d rows", filtered, total));
        
        resultTable.refresh();
      });

      txtFilter.textProperty().addListener((obs, oldVal, newVal) -> {
        filterDebounce.playFromStart();
        // The clear button is both shown and given layout space only while the filter box holds
        // text.
        btnClearFilter.setVisible(newVal != null && !newVal.isEmpty());
        btnClearFilter.setManaged(newVal != null && !newVal.isEmpty());
      });
    }

    // --- Find Column Setup ---
    if (cmbFindColumn != null) {
      // Stays disabled until a result with rows fills its items.
      cmbFindColumn.setDisable(true);
      cmbFindColumn.setTooltip(new Tooltip("Search and navigate to a column"));
      
      // Handle column selection
      cmbFindColumn.setOnAction(e -> {
        // Finds the result column whose header title equals the chosen name, scrolls it into view
        // and marks its header graphic for 2 seconds. The class is added only when absent, so
        // repeated picks do not stack highlights. S.No is never among the items, so it cannot be
        // picked.
        String columnName = cmbFindColumn.getSelectionModel().getSelectedItem();
        if (columnName != null && !columnName.isEmpty() && queryResult != null) {
          // Find the column in the table
          if (resultTable != null) {
            TableColumn<Map<String, Object>, ?> targetColumn = null;
            for (TableColumn<Map<String, Object>, ?> column : resultTable.getColumns()) {
              if (columnName.equals(columnTitle(column))) {
                targetColumn = column;
                break;
              }
            }
            
            if (targetColumn != null) {
              // Scroll to the column
              resultTable.scrollToColumn(targetColumn);
              
              // Highlight the column header
              if (targetColumn.getGraphic() != null) {
                Node header = targetColumn.getGraphic();
                // Each highlight owns its own pause, which removes the class when it ends.
                if (!header.getStyleClass().contains("column-highlight")) {
                  header.getStyleClass().add("column-highlight");
                  // Remove highlight after 2 seconds
                  PauseTransition pause = new PauseTransition(javafx.util.Duration.seconds(2));
                  pause.setOnFinished(ev -> header.getStyleClass().remove("column-highlight"));
                  pause.play();
                }
              }
            }
          }
        }
      });

      // Handle search while typing (Search-as-you-type)
      cmbFindColumn.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
        // Typing narrows the items to column names containing the text, ignoring case; for example
        // "id" keeps USER_ID and ID. Clearing the text restores the full list when sizes differ.
        // Item changes are queued with runLater so they happen after this text change has
        // finished.
        if (newVal == null || newVal.isEmpty()) {
          if (queryResult != null && cmbFindColumn.getItems().size() != queryResult.getColumnNames().size())
            Platform.runLater(() -> cmbFindColumn.getItems().setAll(queryResult.getColumnNames()));
          return;
        }

        if (queryResult != null) {
          final String searchPart = newVal.toLowerCase();
          List<String> filtered = queryResult.getColumnNames().stream()
              .filter(col -> col.toLowerCase().contains(searchPart))
              .collect(Collectors.toList());
          
          Platform.runLater(() -> {
            cmbFindColumn.getItems().setAll(filtered);
            if (!filtered.isEmpty())
              cmbFindColumn.show();
          });
        }
      });
    }

    // Global Handler for Escape, on the scene once the editor is in one
    sqlEditor.sceneProperty().addListener(new ChangeListener<Scene>() {
      @Override
      public void changed(ObservableValue<? extends Scene> observable, Scene oldScene, Scene scene) {
        // The scene is not attached during initialize, so the filter is added when it first is,
        // and only then: the tab leaves and rejoins the scene on every switch of connection.
        if (scene != null) {
          sqlEditor.sceneProperty().removeListener(this);
          escapeFilterScene = scene;
          // Installed on the whole scene, so Escape works even when focus is outside the editor.
          // The search panel takes priority over the popup, and the key is consumed only when one
          // of them was actually closed.
          escapeFilter = event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
              if (searchPanel.isVisible()) {
                hideSearchPanel();
                event.consume();
              } else if (autoCompletePopup != null && autoCompletePopup.isShowing()) {
                hideSuggestions();
                event.consume();
              }
            }
          };
          scene.addEventFilter(KeyEvent.KEY_PRESSED, escapeFilter);
        }
      }
    });

    // Performance logging for initialization
    final long initDuration = System.currentTimeMillis() - initStartTime;
    LOG.info("Query editor controller initialized in {} ms", initDuration);
  }

  /**
   * Copies the first selected cell's text, with null as an empty string. With no cell selected it
   * copies the title of the last pressed header, and with neither it does nothing.
   */
  private void copySelection() {
    List<TablePosition> selectedCells = resultTable.getSelectionModel().getSelectedCells();
    if (!selectedCells.isEmpty()) {
      TablePosition position = selectedCells.get(0);
      @SuppressWarnings("unchecked")
      Object cellData = ((TableColumn<Map<String, Object>, ?>) position.getTableColumn()).getCellData(position.getRow());
      String content = (cellData != null) ? cellData.toString() : "";
      copyToClipboard(content);
    } else if (selectedColumn != null) {
      copyToClipboard(columnTitle(selectedColumn));
    }
  }

  /**
   * Reads a header title from the three header shapes in this class: a bare Label (S.No), an HBox
   * whose first child is the Label (result columns), or the column's plain text. It returns an
   * empty string rather than null, so callers can compare directly.
   */
  private static String columnTitle(TableColumn<?, ?> col) {
    if (col == null)
      return "";

    // Try to get text from Label graphic
    if (col.getGraphic() instanceof Label)
      return ((Label) col.getGraphic()).getText();

    // If it's an HBox (like our sort icons container), find the Label inside
    if (col.getGraphic() instanceof HBox) {
      HBox hbox = (HBox) col.getGraphic();
      if (!hbox.getChildren().isEmpty() && hbox.getChildren().get(0) instanceof Label)
        return ((Label) hbox.getChildren().get(0)).getText();
    }
    
    // Fallback to text property
    if (col.getText() != null)
      return col.getText();
    
    return "";
  }

  /**
   * Null input is ignored. The status message appears only after the clipboard accepted the
   * content, and errors are only logged.
   */
  private void copyToClipboard(String data) {
    if (data == null) {
      return;
    }
    try {
      Clipboard clipboard = Clipboard.getSystemClipboard();
      ClipboardContent content = new ClipboardContent();
      content.putString(data);
      clipboard.setContent(content);
      setStatus("Copied to clipboard");
    } catch (Exception ex) {
      LOG.error("Failed to copy to clipboard", ex);
    }
  }

  /**
   * Ctrl+C copies the same thing as the Copy Cell menu item.
   */
  private void copyOnCtrlC(final KeyEvent keyEvent) {
    if (keyEvent.isControlDown() && keyEvent.getCode() == KeyCode.C) {
      copySelection();
      keyEvent.consume();
    }
  }

  /**
   * Builds spans covering the text exactly once from start to end. For each PATTERN match, the
   * unstyled gap before it and the token itself are both passed through the search and
   * executed-range layers. Example: "SELECT 1" gives keyword 0–6, plain 6–7 and number 7–8. This
   * runs on the highlight thread and reads matches, currentMatch and executedRange as they are at
   * that moment.
   */
  private StyleSpans<Collection<String>> computeStyleSpans(String text) {
    if (text == null || text.isEmpty()) {
      // An empty text still needs a valid spans object, so it gets one zero-length span.
      return StyleSpans.singleton(Collections.emptyList(), 0);
    }
    Matcher matcher = PATTERN.matcher(text);
    int lastKwEnd = 0;
    StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
    
    // Cursor for search highlights
    final int[] searchCursor = {0};

    // searchCursor is an array so applySearchHighlights can advance it across calls; matches
    // already passed are never rescanned, which keeps the whole pass linear.
    while (matcher.find()) {
      String styleClass = null;
      if (matcher.group("KEYWORD") != null)
        styleClass = "keyword";
      else if (matcher.group("STRING") != null)
        styleClass = "string";
      else if (matcher.group("COMMENT") != null)
        styleClass = "comment";
      else if (matcher.group("NUMBER") != null)
        styleClass = "number";

      // Helper to apply highlights, updating cursor
      int start = lastKwEnd;
      int end = matcher.start();
      // The text between tokens carries no syntax class, but it may still carry search or executed
      // styles.
      applySearchHighlights(spansBuilder, start, end, Collections.emptyList(), searchCursor); // No syntax highlighting for this part (search only)

      start = matcher.start();
      end = matcher.end();
      applySearchHighlights(spansBuilder, start, end, styleClass != null ? Collections.singleton(styleClass) : Collections.emptyList(), searchCursor);

      lastKwEnd = matcher.end();
    }

    // Covers the tail after the last token, or the whole text when nothing matched.
    applySearchHighlights(spansBuilder, lastKwEnd, text.length(), Collections.emptyList(), searchCursor);
    return spansBuilder.create();
  }

  /**
   * Applies search match and executed query highlights to a range of text.
   */
  private void applySearchHighlights(StyleSpansBuilder<Collection<String>> builder, int start, int end, Collection<String> baseStyle, int[] searchCursor) {
    // Splits [start, end) into pieces inside and outside search hits, adding search-match, and
    // search-match-current for the current hit, to the base style. Example: range 0–10 with a hit
    // at 3–6 gives base 0–3, match 3–6 and base 6–10. Each piece then goes through
    // applyExecutedHighlight.
    if (start >= end)
      return;
    
    int current = start;

    // Search match highlighting using a cursor
    for (int i = searchCursor[0]; i < matches.size(); i++) {
      IndexRange m = matches.get(i);
      // Only hits ending at or before the current position are skipped for good. A hit that runs
      // past end is seen again by the next piece, so a hit spanning a token edge is styled in both
      // pieces.
      if (m.getEnd() <= current) {
        searchCursor[0] = i + 1;
        continue;
      }
      if (m.getStart() >= end)
        break;

      // Overlap exists
      // 1. Non-overlapping part before the match (if any)
      if (m.getStart() > current) {
        applyExecutedHighlight(builder, current, m.getStart(), baseStyle);
        current = m.getStart();
      }
      
      // 2. Overlapping part
      int overlapEnd = Math.min(m.getEnd(), end);
      // Copies the base style before adding classes; the base may be Collections.singleton or
      // emptyList, which are immutable and would reject add.
      Collection<String> matchStyle = new HashSet<>(baseStyle);
      matchStyle.add("search-match");
      if (i == currentMatch)
        matchStyle.add("search-match-current");
      
      applyExecutedHighlight(builder, current, overlapEnd, matchStyle);
      current = overlapEnd;
      
      if (current >= end)
        break; // Partial overlap, we fully covered 'end'
    }

    // 3. Remaining part after all matches or no matches
    if (current < end)
      applyExecutedHighlight(builder, current, end, baseStyle);
  }

  /**
   * Applies 'executed-query' style to a range if it overlaps with executedRange.
   */
  private void applyExecutedHighlight(StyleSpansBuilder<Collection<String>> builder, int start, int end, Collection<String> baseStyle) {
    // Last layer: splits the range around executedRange and adds executed-query to the overlapping
    // part. Example: executedRange 5–20 and range 0–10 give base 0–5 and executed 5–10; with no
    // overlap the range is added unchanged.
    if (start >= end)
      return;
    if (executedRange == null || executedRange.getEnd() <= start || executedRange.getStart() >= end) {
      builder.add(baseStyle, end - start);
      return;
    }

    // Range overlaps with executedRange
    int current = start;
    
    // Part before executedRange
    if (executedRange.getStart() > current) {
      builder.add(baseStyle, executedRange.getStart() - current);
      current = executedRange.getStart();
    }
    
    // Part within executedRange
    int executedEnd = Math.min(executedRange.getEnd(), end);
    Collection<String> executedStyle = new HashSet<>(baseStyle);
    executedStyle.add("executed-query");
    builder.add(executedStyle, executedEnd - current);
    current = executedEnd;
    
    // Part after executedRange
    if (current < end)
      builder.add(baseStyle, end - current);
  }

  /** Return the identifier-like word immediately before caret. */
  private static String currentWordAt(String text, int caretPos) {
    // Walks back from the caret over letters, digits and underscores. Example: "SELECT em" with
    // the caret at 9 returns "em". It returns null at position 0 or when the character before the
    // caret is not part of a word.
    if (text == null || text.isEmpty() || caretPos <= 0)
      return null;
    int i = caretPos - 1;
    while (i >= 0) {
      char c = text.charAt(i);
      if (Character.isLetterOrDigit(c) || c == '_')
        i--;
      else
        break;
    }
    int start = i + 1;
    if (start >= caretPos)
      return null;
    return text.substring(start, caretPos);
  }

  /**
   * Collects keywords starting with the prefix, ignoring case and in array order, then identifiers
   * of three or more characters from the text with the same prefix, except the word equal to the
   * prefix itself. The LinkedHashSet drops exact duplicates and the result is cut to 10. Example:
   * "co" gives CONSTRAINT, COUNT, CONCAT, COALESCE, CONVERT, then any matching identifiers in hash
   * order.
   */
  private static List<String> suggestionsFor(String fullText, String prefix) {
    Set<String> results = new LinkedHashSet<>();
    String lowerPrefix = prefix.toLowerCase();

    // 1. Keywords
    for (String kw : KEYWORDS) {
      if (kw.toLowerCase().startsWith(lowerPrefix)) {
        results.add(kw);
      }
    }

    // 2. Dynamic identifiers from the text
    // Use a HashSet to avoid duplicate pattern matches if any
    Set<String> words = new HashSet<>();
    if (fullText != null && !fullText.isEmpty()) {
      Matcher m = Pattern.compile("\\b[a-zA-Z_][a-zA-Z0-9_]*\\b").matcher(fullText);
      while (m.find()) {
        String word = m.group();
        if (word.length() >= 3) { // Only bother with words 3+ chars
          words.add(word);
        }
      }
    }

    for (String word : words) {
      if (word.length() < 3) continue;
      if (word.equalsIgnoreCase(prefix)) continue; 
      if (word.toLowerCase().startsWith(lowerPrefix)) {
        results.add(word);
      }
    }

    // Convert to list and limit to top 10 relevant suggestions
    List<String> sorted = new ArrayList<>(results);
    return (sorted.size() > 10) ? sorted.subList(0, 10) : sorted;
  }

  /**
   * An empty list hides the popup instead. Items are replaced and the first is selected, so Enter
   * always has a target. The height is 24 px per item capped at 200, so 5 items give 120 px and 9
   * or more give 200 px. Placement waits for a later pulse so the caret's layout is current.
   */
  private void showSuggestions(List<String> items, String prefix) {
    if (items.isEmpty()) {
      hideSuggestions();
      return;
    }

    // Store the prefix so applySuggestion can remove it
    completionPrefix = prefix;

    suggestionList.getItems().clear();
    suggestionList.getItems().addAll(items);
    suggestionList.getSelectionModel().selectFirst();
    
    // 24px per row, capped at 200px
    suggestionList.setPrefHeight(Math.min(items.size() * 24, 200));

    // Position popup at caret location, unless hideSuggestions ran in the meantime, as it does
    // right after applySuggestion's own text change asks for suggestions.
    Platform.runLater(() -> {
      if (completionPrefix == null)
        return;
      try {
        // Caret bounds are empty when the caret is not laid out, for example when it is scrolled
        // out of view, and then the popup is not moved.
        Optional<Bounds> caretBounds = sqlEditor.getCaretBounds();
        if (caretBounds.isEmpty()) {
          LOG.warn("Could not get caret bounds from editor");
          return;
        }

        Bounds localBounds = caretBounds.get();
        Point2D screenPoint = new Point2D(localBounds.getMinX(), localBounds.getMaxY());
        Point2D screen = sqlEditor.localToScreen(screenPoint);

        if (screen != null) {
          double x = screen.getX();
          double y = screen.getY();

          // 1. Vertical Visibility Check
          // Get absolute logical paragraph and column index of the caret
          int caretParIndex = sqlEditor.getCurrentParagraph();
          int caretColIndex = sqlEditor.getCaretColumn();
          LOG.debug("Caret logical position - Paragraph: {}, Column: {}", caretParIndex, caretColIndex);

          int firstVisible = sqlEditor.firstVisibleParToAllParIndex();
          int lastVisible = sqlEditor.lastVisibleParToAllParIndex();
          Window window = sqlEditor.getScene().getWindow();

          LOG.debug("Caret at paragraph {}, visible range: {} to {}", caretParIndex, firstVisible, lastVisible);

          // A caret in a paragraph outside the visible range would place the popup away from the
          // text, so the popup is hidden instead.
          if (caretParIndex < firstVisible || caretParIndex > lastVisible) {
            LOG.debug("Caret paragraph {} outside visible range, hiding popup", caretParIndex);
            hideSuggestions();
            return;
          }

          // 2. Coordinate calculation - Prefer direct lookup, fallback to manual calculation
          boolean positioned = false;

          // Method A: Direct caret lookup (Most accurate within current view)
          Node caretNode = sqlEditor.lookup(".caret");
          // The caret node's screen bounds give the exact spot under the caret when the skin
          // exposes it.
          if (caretNode != null && caretNode.isVisible()) {
            Bounds b = caretNode.localToScreen(caretNode.getBoundsInLocal());
            if (b != null) {
              x = b.getMinX();
              y = b.getMaxY(); 
              positioned = true;
              LOG.debug("Found caret node at screen ({}, {})", x, y);
            }
          }

          if (!positioned) {
            // Method B: Manual calculation based on paragraph index
            Bounds editorBounds = sqlEditor.getBoundsInLocal();
            // Fallback: estimates line height as the editor height divided by the visible
            // paragraph count, with values under 14 replaced by 18 and over 40 by 22. Example:
            // height 400 with 20 visible gives 20; caret paragraph 5 with first visible 2 gives
            // relY = 3·20 + 20 = 80, the bottom of that line.
            int visibleParCount = lastVisible - firstVisible + 1;
            double lineHeight = editorBounds.getHeight() / Math.max(1, visibleParCount);
            if (lineHeight < 14)
              lineHeight = 18;
            if (lineHeight > 40)
              lineHeight = 22;

            double relY = ((caretParIndex - firstVisible) * lineHeight) + lineHeight;
            LOG.debug("Fallback calc: Par {}, First {}, LineHeight {}, RelY {}", caretParIndex, firstVisible, lineHeight, relY);

            Point2D fallbackPoint = sqlEditor.localToScreen(localBounds.getMinX(), relY);
            if (fallbackPoint != null) {
              x = fallbackPoint.getX();
              y = fallbackPoint.getY();
              positioned = true;
            }
          }

          // The first display opens the popup on the editor's window and hands focus back to the
          // editor; later calls only move it, which avoids flicker while typing.
          if (positioned) {
            // 3. Final display or re-position
            if (!autoCompletePopup.isShowing()) {
              // Show the popup
              autoCompletePopup.show(window, x, y);
              
              // Ensure focus stays with the editor
              Platform.runLater(() -> sqlEditor.requestFocus());
            } else {
              autoCompletePopup.setX(x);
              autoCompletePopup.setY(y);
            }
          }
        }
      } catch (Exception e) {
        LOG.error("Failed to show auto-complete popup", e);
        e.printStackTrace();
      }
    });
  }

  /**
   * Replaces the typed prefix before the caret with the chosen text and puts the caret after it.
   * Example: "SELECT em" with the caret at 9 and prefix "em" replaces 7–9 with "employees",
   * leaving the caret at 16. The finally block always hides the popup, which also clears the
   * prefix that the deferred placement checks.
   */
  private void applySuggestion(String selected) {
    if (completionPrefix == null || selected == null)
      return;

    try {
      // Get current caret position
      int caretPos = sqlEditor.getCaretPosition();
      
      // Calculate where the typed prefix starts
      int prefixStart = caretPos - completionPrefix.length();
      
      // Remove the typed prefix and replace with full suggestion
      if (prefixStart >= 0) {
        sqlEditor.replaceText(prefixStart, caretPos, selected);
        // Move caret to end of inserted text
        int newCaretPos = prefixStart + selected.length();
        sqlEditor.moveTo(newCaretPos);
      }
      
    } catch (Exception e) {
      LOG.warn("Failed to apply auto-complete suggestion", e);
    } finally {
      hideSuggestions();
    }
  }

  /**
   * A null completionPrefix is the signal, read by the deferred placement in showSuggestions, that
   * no popup should be showing.
   */
  private void hideSuggestions() {
    if (autoCompletePopup != null && autoCompletePopup.isShowing()) {
      autoCompletePopup.hide();
    }
    completionPrefix = null;
  }

  /**
   * Must run before the first execute, since reportService is only created here. It also applies
   * the current license state to the Execute button.
   */
  public final void configure(ConnectionService connectionService, ExportService exportService, LicenseService licenseService) {
    this.reportService = new BIPublisherReportService(connectionService);
    this.exportService = exportService;
    this.licenseService = licenseService;
    
    updateExecuteState();
  }

  /**
   * Updates the state of the Execute button based on current license status.
   */
  public final void updateExecuteState() {
    // A paid license disables Execute only when the last remote check exists, failed, and was not
    // a communication error; the tooltip is its message, with the end date in parentheses when
    // present. Without a paid license, an expired trial disables it. In every other case it is
    // enabled and its tooltip removed.
    if (licenseService == null)
      return;

    boolean disabled = false;
    String tooltipText = null;

    LicenseInfo license = licenseService.getCurrentLicense();
    if (license != null && license.isPaid()) {
      LicenseService.RemoteValidationResult remote = licenseService.getLastRemoteResult();
      if (remote != null && !remote.isValid()) {
        if (!remote.isCommunicationError()) {
          disabled = true;
          tooltipText = remote.getMessage();
          if (remote.getEndDate() != null && !remote.getEndDate().isEmpty())
            tooltipText += " (" + remote.getEndDate() + ")";
        }
      }
    } else if (licenseService.isTrialExpired()) {
      disabled = true;
      tooltipText = "Trial Expired - Activate License to Continue";
    }

    btnExecute.setDisable(disabled);
    if (disabled && tooltipText != null)
      btnExecute.setTooltip(new Tooltip(tooltipText));
    else
      btnExecute.setTooltip(null);
  }

  /**
   * Runs on the FX thread. It chooses the SQL, checks the max-rows value, shades the statement in
   * the editor, resolves parameters through a modal dialog, and hands the query to a worker
   * thread. Any early return leaves the previous results untouched.
   */
  @FXML
  private void handleExecute()
  {
    LOG.debug("handleExecute() invoked for connection: {}", connection != null ? connection.getName() : "None");

    // Block execution when the trial has expired
    if (licenseService != null && licenseService.isTrialExpired()) {
      LOG.warn("Query execution blocked: Trial Expired.");
      return;
    }

    if (connection == null) {
      showError("No connection is associated with this tab.");
      return;
    }
    Connection conn = connection;

    if (conn == null) {
      showError("Please select a connection before executing the query.");
      return;
    }
    String sql = null;

    // Execute explicitly selected text
    String selected = sqlEditor.getSelectedText();
    // Selected text wins over caret detection; it is trimmed and one trailing semicolon is
    // dropped, so "SELECT 1;" runs as "SELECT 1".
    if (selected != null && !selected.trim().isEmpty()) {
      String clean = selected.trim();
      if (clean.endsWith(";"))
        clean = clean.substring(0, clean.length() - 1).trim();
      sql = clean;
      LOG.debug("Executing selected SQL: {}", sql);
    } else {
      // Otherwise pick the statement to run from the whole editor text
      String text = sqlEditor.getText();
      if (text != null && !text.trim().isEmpty()) {
        // Masking keeps length and offsets, so semicolons inside strings or comments cannot split
        // a statement, while the offsets found still slice the original text. Example: "SELECT ';'
        // FROM t; SELECT 2" splits only at the second semicolon.
        String masked = maskCommentsAndStrings(text);
        // Split by semicolon using the mask
        String[] parts = masked.split(";");

        // Collect the non-empty statements
        List<String> statements = new ArrayList<>();
        // Walks the semicolons of the masked text one by one, slicing each piece from the unmasked
        // text and keeping only non-blank ones. The last piece runs to the end of the text.
        int currentPos = 0;
        for (int i = 0; i < parts.length; i++) {
          int start = currentPos;
          int end = masked.indexOf(';', start);
          if (end == -1)
            end = text.length(); // Last statement

          String actualSql = text.substring(start, end).trim();
          if (!actualSql.isEmpty())
            statements.add(actualSql);

          currentPos = end + 1;
        }

        // With exactly one real statement the caret position does not matter. With several, the
        // caret decides which one runs.
        if (statements.size() == 1) {
          sql = statements.get(0);
          LOG.debug("Executing single SQL statement: {}", sql);
        } else if (statements.size() > 1) {
          // Find statement at cursor position
          int caretPos = sqlEditor.getCaretPosition();
          
          // If cursor is at the position of a semicolon, 
          // treat it as the end of the PREVIOUS statement.
          if (caretPos > 0 && caretPos <= text.length() && text.charAt(caretPos - 1) == ';')
            caretPos--;

          String cleanText = maskCommentsAndStrings(text);
          
          // Find start of current statement
          int start = 0;
          // Finds the statement bounds from the caret in the masked text: back to the previous
          // semicolon and forward to the next. Just before this, a caret right after a semicolon
          // is stepped back one, so in "SELECT 1;|SELECT 2" the first statement runs.
          for (int i = caretPos - 1; i >= 0; i--) {
            if (cleanText.charAt(i) == ';') {
              start = i + 1;
              break;
            }
          }
          
          // Find end of current statement
          int end = text.length();
          for (int i = caretPos; i < text.length(); i++) {
            if (cleanText.charAt(i) == ';') {
              end = i;
              break;
            }
          }
          
          // A caret in blank space between statements gives an empty slice, which leaves sql null
          // and shows the prompt below.
          String statementAtCursor = (start < end) ? text.substring(start, end).trim() : null;
          if (statementAtCursor != null && !statementAtCursor.isEmpty()) {
            sql = statementAtCursor;
            LOG.debug("Executing SQL at cursor position: {}", sql);
          }
        }
      }
    }

    if (sql == null || sql.trim().isEmpty()) {
      showError("Please enter a SQL query or place cursor inside a SQL statement.");
      return;
    }

    // Parse and validate max rows
    int maxRows;
    // Max rows must parse as a positive int; text such as "abc", "0" or "-5" stops execution with
    // a warning.
    try {
      String maxRowsText = txtMaxRows.getText().trim();
      maxRows = Integer.parseInt(maxRowsText);
      if (maxRows <= 0) {
        showWarning("Invalid Max Rows", "Max Rows must be a positive number");
        return;
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid Max Rows", "Please enter a valid number for Max Rows");
      return;
    }

    // Highlight the executed query for visual feedback
    try {
      // Clear previous highlight
      clearExecutedHighlight();

      // Find the range of the executed SQL in the editor
      String fullText = sqlEditor.getText();
      // Shades the first occurrence of the statement text in the editor. The unresolved SQL is
      // used, since parameters are only substituted later.
      int startIndex = fullText.indexOf(sql);
      if (startIndex >= 0) {
        int endIndex = startIndex + sql.length();
        executedRange = new IndexRange(startIndex, endIndex);
        refreshHighlighting();
        LOG.debug("Highlighted executed query from {} to {}", startIndex, endIndex);
      }
    } catch (Exception e) {
      LOG.warn("Failed to highlight executed query", e);
    }

    // --- Parameters Extraction ---
    Set<String> parameters = new LinkedHashSet<>();
    if (sql != null && !sql.isEmpty()) {
      // Use the same masking logic to find parameters
      String maskedSql = maskCommentsAndStrings(sql);
      // Finds :name markers outside strings and comments; the lookbehind skips a colon preceded by
      // another colon, so in "a = :dept AND b::text" only dept is found. The linked set keeps
      // first-seen order for the dialog rows and collapses repeats.
      Matcher m = Pattern.compile("(?<!:):([a-zA-Z0-9_]+)").matcher(maskedSql);
      while (m.find()) {
        parameters.add(m.group(1));
      }
    }

    // Remembered values for parameters no longer in the query are dropped, so the map only
    // prefills names that still occur.
    if (!parameters.isEmpty()) {
      // Clean up parameterValues map - remove keys that are no longer in the query
      parameterValues.keySet().retainAll(parameters);
      
      // Store the query
      lastQuery = sql.trim();
      
      // Build the parameters dialog
      Dialog<Map<String, String>> dialog = new Dialog<>();
      dialog.setTitle("Fusion Studio");
      dialog.setHeaderText("Please enter values for the following parameters detected in your SQL query.");
      
      // Set application icon for the dialog
      Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
      dialogStage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/app-icon.png")));
      
      ButtonType btnOk = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
      dialog.getDialogPane().getButtonTypes().addAll(btnOk, ButtonType.CANCEL);
      
      GridPane grid = new GridPane();
      grid.setHgap(15);
      grid.setVgap(15);
      grid.setPadding(new Insets(20, 30, 20, 30));
      
      Map<String, TextField> fields = new LinkedHashMap<>();
      int row = 0;
      for (String p : parameters) {
        Label label = new Label(p + ":");
        label.setStyle("-fx-font-weight: bold; -fx-text-fill: #34495e;");
        TextField textField = new TextField();
        textField.setPromptText("Enter value for " + p);
        // Restore previous value if it exists
        if (parameterValues != null && parameterValues.containsKey(p))
          textField.setText(parameterValues.get(p));
        textField.setPrefWidth(300);
        textField.setStyle("-fx-padding: 8; -fx-background-radius: 4; -fx-border-radius: 4;");
        grid.add(label, 0, row);
        grid.add(textField, 1, row);
        fields.put(p, textField);
        row++;
      }
      
      dialog.getDialogPane().setContent(grid);
      dialog.getDialogPane().setStyle("-fx-background-color: white;");
      
      // Focus the first field
      if (!fields.isEmpty())
        Platform.runLater(() -> fields.values().iterator().next().requestFocus());
      
      // OK yields a map from every name to its trimmed text, with blank input as null; Cancel or
      // closing the dialog yields null, which aborts execution below.
      dialog.setResultConverter(dialogButton -> {
        if (dialogButton == btnOk) {
          Map<String, String> results = new HashMap<>();
          for (Map.Entry<String, TextField> entry : fields.entrySet()) {
            String textValue = entry.getValue().getText();
            String val = (textValue != null) ? textValue.trim() : "";
            results.put(entry.getKey(), val.isEmpty() ? null : val);
          }
          return results;
        }
        return null;
      });
      
      // Blocks in a nested event loop on the FX thread until the dialog closes.
      Optional<Map<String, String>> result = dialog.showAndWait();
      Map<String, String> results = result.orElse(null);
      if (results == null) {
        LOG.info("Query execution cancelled by user (parameters dialog)");
        return;
      }
      
      // Update our persistent parameter values
      parameterValues.putAll(results);
      
      // Handle 'AND col = :param' logic
      String finalSql = sql;
      // Rewrites each "column = :p" into "(:p IS NULL OR column = :p)", so a blank parameter,
      // later bound as NULL, leaves the condition true. Example: "WHERE dept = :d" with d blank
      // becomes "WHERE (NULL IS NULL OR dept = NULL)". A parameter whose ":p is null" already
      // appears in the SQL, ignoring case, is left unwrapped.
      if (sql != null && !finalSql.trim().isEmpty()) {
        // Pattern: Column = :param (with word boundaries)
        Matcher m = Pattern.compile("(?i)\\b([a-zA-Z0-9_\\.]+)\\s*=\\s*((:([a-zA-Z0-9_]+))\\b)").matcher(finalSql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
          String paramBlock = m.group(2).trim();
          String lowerSql = finalSql.toLowerCase();
          String nullCheck = paramBlock.toLowerCase() + " is null";
          if (lowerSql.contains(nullCheck)) {
            // If the user explicitly wants to search for NULL, don't wrap it
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
          } else {
            String replacement = "(" + paramBlock + " IS NULL OR " + m.group(1) + " = " + paramBlock + ")";
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
          }
        }
        m.appendTail(sb);
        finalSql = sb.toString();
      }
      
      // Perform binding: Replace :param with actual values
      // Sort keys by length descending to avoid 'id' matching 'user_id' prematurely
      List<String> sortedKeys = new ArrayList<>(results.keySet());
      // Names are substituted longest first; each replacement needs the exact :name, not preceded
      // by a colon and ending at a word boundary.
      sortedKeys.sort((s1, s2) -> Integer.compare(s2.length(), s1.length()));
      
      for (String p : sortedKeys) {
        String val = results.get(p);
        // Non-null values become single-quoted literals with embedded quotes doubled, so O'Brien
        // becomes 'O''Brien'; a blank value becomes the bare word NULL.
        String replacement = (val == null) ? "NULL" : "'" + val.replace("'", "''") + "'";
        // Use regex to replace the parameter ensuring it's not part of another parameter (like ::quoted)
        // and matches word boundaries
        finalSql = finalSql.replaceAll("(?<!:):" + Pattern.quote(p) + "\\b", Matcher.quoteReplacement(replacement));
      }
      sql = finalSql;
      LOG.debug("Resolved SQL with parameters: {}", sql);
    } else {
      // No parameters, but store the query for consistency
      lastQuery = sql.trim();
      parameterValues.clear(); // Clear parameters when no new ones are detected
    }

    // Show loading indicator and disable execute button
    executionStartTime = System.currentTimeMillis();
    // Execute stays disabled and the spinner visible until one of the finally blocks below runs on
    // the FX thread.
    btnExecute.setDisable(true);
    loadingIndicator.setVisible(true);
    setStatus("Executing query via BI Publisher...");
    
    // Track query execution start time
    executionStartTime = System.currentTimeMillis();
    LOG.debug("Query total execution started");

    // Execute query in background thread
    final String resolvedSql = sql; // The lambda below needs an effectively final copy
    // The worker is created on a later FX pulse. sql, conn and maxRows are captured as final
    // copies, so later edits in the editor cannot change the running query.
    Platform.runLater(() -> {
      Thread executionThread = new Thread(() -> {
        try {
          // Everything in this try runs off the FX thread; the blocking report-service call is the
          // only work done here, and every UI change goes back through runLater.
          LOG.debug("Background thread started for query execution");
          LOG.debug("Executing SQL: {}", resolvedSql);

          // Run the resolved SQL
          final QueryResult result = reportService.executeQuery(conn, resolvedSql, maxRows);

          // Update UI on JavaFX thread
          Platform.runLater(() -> {
            // Old columns and rows are removed before the new result is applied, and queryResult
            // is only set afterwards, because clearOldResults resets it to null.
            try {
              // Clear old results before displaying new ones
              clearOldResults();
              
              long renderStartTime = System.currentTimeMillis();
              
              queryResult = result;
              LOG.debug("Displaying {} rows with {} columns", result.getTotalRowCount(), result.getColumnNames().size());

              // Reset error display
              if (lblErrorDisplay != null) {
                lblErrorDisplay.setVisible(false);
                lblErrorDisplay.setManaged(false);
              }

              // Update table display based on results
              if (result.getTotalRowCount() == 0) {
                // Zero rows hide the grid and show an informational panel in the error label's
                // place. This is queued once more, so it runs after the rest of this block.
                Platform.runLater(() -> {
                  // Hide results table
                  resultTable.setVisible(false);
                  resultTable.setManaged(false);

                  // Show "No data found." in center area matching error style but with info theme
                  lblErrorDisplay.setText("No data found.");
                  lblErrorDisplay.setVisible(true);
                  lblErrorDisplay.setManaged(true);
                  lblErrorDisplay.setStyle("-fx-background-color: #D1ECF1; -fx-text-fill: #0C5460; -fx-padding: 15; -fx-border-color: #BEE5EB; -fx-border-width: 1; -fx-border-radius: 4; -fx-background-radius: 4; -fx-font-size: 13px;");
                  
                  // Ensure table items are cleared or empty list
                  if (resultTable.getItems() != null)
                    resultTable.getItems().clear();
                  else
                    resultTable.setItems(FXCollections.observableArrayList());

                  resultTable.getColumns().clear();
                  lblRowCount.setText("0 rows");
                });
              } else {
                // Show results table
                resultTable.setVisible(true);
                resultTable.setManaged(true);

                // Clear existing columns
                resultTable.getColumns().clear();

                // Add S.No row number column first (fixed width 60px)
                TableColumn<Map<String, Object>, Integer> rowNumberColumn = new TableColumn<>();
                // Shows the row's position in sortedRows, that is, after filtering and sorting,
                // counting from 1: the table shows sortedRows, so that is the cell's index, and
                // equal rows each keep their own number.
                rowNumberColumn.setCellFactory(col -> new TableCell<Map<String, Object>, Integer>() {
                  @Override
                  protected void updateItem(Integer item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                      setText(null);
                    } else {
                      // Calculate display index based on sortedRows order
                      setText(String.valueOf(getIndex() + 1));
                    }
                  }
                });
                
                final Label rowNumberLabel = new Label("S.No");
                rowNumberLabel.getStyleClass().add("column-header-text");
                rowNumberLabel.setMaxWidth(Double.MAX_VALUE);
                // Pressing the S.No header remembers it for Copy Column and clears cell selection;
                // a primary press is consumed so it goes no further.
                rowNumberLabel.setOnMousePressed(e -> {
                  selectedColumn = rowNumberColumn;
                  resultTable.getSelectionModel().clearSelection(); // Clear cells when header is selected
                  if (e.getButton() == MouseButton.PRIMARY)
                    e.consume();
                });
                
                rowNumberColumn.setGraphic(rowNumberLabel);
                rowNumberColumn.setPrefWidth(60);
                rowNumberColumn.setResizable(false);
                rowNumberColumn.setSortable(false);
                // No dynamic CSS for background, use CSS classes instead.
                rowNumberColumn.setStyle("-fx-alignment: CENTER;");
                // Header styling handled via CSS
                
                resultTable.getColumns().add(rowNumberColumn);

                // Add columns for each field in the result
                for (String columnName : result.getColumnNames()) {
                  // One string column per result column, in the result's order; the factory reads
                  // the value by its column name from the row map, showing null as an empty
                  // string.
                  TableColumn<Map<String, Object>, String> column = new TableColumn<>();
                  
                  // Use a safe cell value factory
                  column.setCellValueFactory(param -> {
                    Object v = param.getValue().get(columnName);
                    return new SimpleStringProperty(v != null ? v.toString() : "");
                  });
                  column.setPrefWidth(150);

                  // Create custom header with label and sort icons (HBox layout)
                  final HBox headerBox = new HBox();
                  // The header is an HBox whose first child is the title Label, which columnTitle
                  // reads, and whose second child is the icon HBox, which sortColumn scans to
                  // reset active icons.
                  headerBox.setAlignment(Pos.CENTER_LEFT);
                  headerBox.setMaxWidth(Double.MAX_VALUE);
                  headerBox.setSpacing(5);
                  headerBox.setOnMousePressed(e -> {
                    selectedColumn = column;
                    resultTable.getSelectionModel().clearSelection(); // Clear cells when header is selected
                    if (e.getButton() == MouseButton.PRIMARY)
                      e.consume();
                  });
                  
                  // Column name label - takes available space
                  Label columnLabel = new Label(columnName);
                  columnLabel.getStyleClass().add("column-header-text");
                  columnLabel.setTooltip(new Tooltip(columnName));
                  HBox.setHgrow(columnLabel, Priority.ALWAYS);
                  columnLabel.setMaxWidth(Double.MAX_VALUE);
                  columnLabel.setMaxWidth(Double.MAX_VALUE); // Force allocation
                  
                  // Sort icons container - fixed on right side
                  HBox sortIcons = new HBox();
                  sortIcons.getStyleClass().add("sort-icon-container");
                  sortIcons.setAlignment(Pos.CENTER_RIGHT);
                  
                  // Create sort icons as labels with Unicode triangles
                  final Label sortAsc = new Label("▲");
                  sortAsc.getStyleClass().add("sort-icon");
                  sortAsc.setTooltip(new Tooltip("Sort Ascending"));
                  
                  final Label sortDesc = new Label("▼");
                  sortDesc.getStyleClass().add("sort-icon");
                  sortDesc.setTooltip(new Tooltip("Sort Descending"));
                  
                  sortIcons.getChildren().addAll(sortAsc, sortDesc);
                  
                  // Add click handlers for sort icons
                  sortAsc.setOnMousePressed(e -> {
                    // The icon presses are consumed, so they do not bubble up to the header box
                    // and change the remembered column.
                    sortColumn(column, TableColumn.SortType.ASCENDING, sortAsc, sortDesc);
                    e.consume();
                  });
                  
                  sortDesc.setOnMousePressed(e -> {
                    sortColumn(column, TableColumn.SortType.DESCENDING, sortAsc, sortDesc);
                    e.consume();
                  });
                  
                  // Add label and icons to the header box
                  headerBox.getChildren().addAll(columnLabel, sortIcons);
                  
                  column.setGraphic(headerBox);
                  column.setText("");
                  // Built-in header sorting is off, so sortedRows' comparator, set only through
                  // the icons, is the single source of order.
                  column.setSortable(false); // Disable table's built-in sorting, use custom icons only
                  resultTable.getColumns().add(column);
                }

                // Create ObservableList and bind to TableView
                rows = FXCollections.observableArrayList(result.getRows());
                // A fresh chain for every result, with no predicate and no comparator, so the rows
                // start in the order the result returned them.
                filteredRows = new FilteredList<>(rows);
                sortedRows = new SortedList<>(filteredRows);
                resultTable.setItems(sortedRows);

                // Update row count and execution time
                lblRowCount.setText(result.getTotalRowCount() + " rows");
                lblExecutionTime.setText(result.getExecutionTimeMs() + " ms");

                // Enable export only when there are results
                btnExport.setDisable(false);
                
                // Update Find column ComboBox
                if (cmbFindColumn != null && queryResult != null) {
                  // The find-column combo is enabled and refilled with this result's names, with
                  // its text and selection cleared.
                  cmbFindColumn.setDisable(false);
                  cmbFindColumn.getItems().setAll(queryResult.getColumnNames());
                  cmbFindColumn.getSelectionModel().clearSelection();
                  cmbFindColumn.getEditor().clear();
                }
                
                // Log render time
                long renderDuration = System.currentTimeMillis() - renderStartTime;
                LOG.debug("Table rendering time: {} ms", renderDuration);
                LOG.debug("Results displayed successfully");
              }

              setStatus("Query executed successfully");

              // Increment query count if license service is available
              if (licenseService != null) {
                // Each successful query counts against the trial, and the expiry check comes after
                // the increment, so the query that uses up the trial still shows its result.
                licenseService.incrementQueryCount();
                if (licenseService.isTrialExpired() && onTrialExpired != null)
                  Platform.runLater(onTrialExpired);
              }
              
              // Log total execution time
              long totalDuration = System.currentTimeMillis() - executionStartTime;
              LOG.debug("Total query execution time: {} ms", totalDuration);
            } finally {
              // Hide loading indicator and re-enable execute button
              btnExecute.setDisable(licenseService != null && licenseService.isTrialExpired());
              loadingIndicator.setVisible(false);
            }
          });

        } catch (Exception e) {
          LOG.error("Query execution failed", e);

          // Show error
          Platform.runLater(() -> {
            try {
              // Extract clean error message from exception
              String errorMessage = null;
              // A message is chosen in a fixed order. First an ORA- code in the raw message, then
              // one inside a SOAP faultstring or an error tag, and only then keyword categories on
              // the lowercased message, where the first category that matches wins.
              String rawMessage = e.getMessage() != null ? e.getMessage() : "";
              String lowerMessage = rawMessage.toLowerCase();

              // First, try to determine the exception type
              String exceptionName = e.getClass().getSimpleName();

              // Check if it's an Oracle error by looking for ORA- code first
              if (rawMessage != null && !rawMessage.isEmpty()) {
                // Pattern to capture ORA error with various formats
                Pattern oraPattern = Pattern.compile("(ORA-\\d{5})[:\\s]+([^\\n\\r<>]+)", Pattern.CASE_INSENSITIVE);
                Matcher oraMatcher = oraPattern.matcher(rawMessage);

                if (oraMatcher.find()) {
                  String oraCode = oraMatcher.group(1);
                  String oraMsg = oraMatcher.group(2).trim();

                  // Clean up the message - remove any trailing tags or extra text
                  oraMsg = oraMsg.split("\\s+at\\s+")[0]; // Remove "at line X" etc
                  oraMsg = oraMsg.split("\\s+\\(")[0]; // Remove parentheses content

                  errorMessage = oraCode + ": " + oraMsg;
                  LOG.debug("Extracted ORA error: {} {}", oraCode, oraMsg);
                } else {
                  // Try to extract from SOAP faultstring
                  Pattern faultPattern = Pattern.compile("<faultstring>([^<]+)</faultstring>", Pattern.CASE_INSENSITIVE);
                  Matcher faultMatcher = faultPattern.matcher(rawMessage);
                  String fault = faultMatcher.find() ? faultMatcher.group(1).trim() : null;
                  if (fault != null && fault.toUpperCase().contains("ORA-")) {
                    // Extract ORA code from fault
                    Matcher innerMatcher = oraPattern.matcher(fault);
                    if (innerMatcher.find())
                      errorMessage = innerMatcher.group(1) + ": " + innerMatcher.group(2).trim();
                    else
                      errorMessage = fault;
                  } else {
                    // Try to extract from any error tag
                    Pattern errorPattern = Pattern.compile("<error>([^<]+)</error>", Pattern.CASE_INSENSITIVE);
                    Matcher errorMatcher = errorPattern.matcher(rawMessage);
                    if (errorMatcher.find()) {
                      String error = errorMatcher.group(1).trim();
                      if (error.toUpperCase().contains("ORA-")) {
                        Matcher innerMatcher = oraPattern.matcher(error);
                        if (innerMatcher.find())
                          errorMessage = innerMatcher.group(1) + ": " + innerMatcher.group(2).trim();
                        else
                          errorMessage = error;
                      }
                    }
                  }
                }
              }

              // Create user-friendly messages based on error type and message content
              String userMessage;

              // Branch order matters: a message containing both "connection" and "401" is reported
              // as a connection failure, and IOException-named exceptions land there too.
              if (errorMessage != null) {
                // We have a specific Oracle error code - use it
                LOG.debug("Extracted Oracle error: {}", errorMessage);
                userMessage = "Oracle Database Error:\n\n" + errorMessage.replaceAll("\\s+", " ").trim() + "\n\n";
              } else if (lowerMessage.contains("connection") ||
                  lowerMessage.contains("unreachable") || exceptionName.contains("IOException")) {
                userMessage = "Unable to connect to Oracle Fusion Cloud.\n\n" +
                    "Please check:\n" +
                    "• Your internet connection\n" +
                    "• The Fusion URL is correct\n" +
                    "• The Fusion instance is accessible";
              } else if (lowerMessage.contains("401") || lowerMessage.contains("unauthorized") ||
                  lowerMessage.contains("authentication")) {
                userMessage = "Authentication failed.\n\n" +
                    "Please check:\n" +
                    "• Your username is correct\n" +
                    "• Your password is correct\n" +
                    "• Your account has not been locked";
              } else if (lowerMessage.contains("403") || lowerMessage.contains("forbidden") ||
                  lowerMessage.contains("access denied")) {
                userMessage = "Access denied.\n\n" +
                    "You do not have permission to access this resource.\n" +
                    "Please contact your administrator.";
              } else if (lowerMessage.contains("500") || lowerMessage.contains("502") ||
                  lowerMessage.contains("503") || lowerMessage.contains("internal server error") ||
                  lowerMessage.contains("bad gateway") || lowerMessage.contains("service unavailable")) {
                
                // Try to extract a short summary from garbled SOAP XML
                String summary = null;
                // For server errors the text before the first tag is shown as a summary when it is
                // 11 to 199 characters long; otherwise a generic retry message is used.
                if (rawMessage != null && !rawMessage.isEmpty()) {
                  // Look for the first part before a tag
                  int tagIndex = rawMessage.indexOf('<');
                  if (tagIndex > 0) {
                    String firstPart = rawMessage.substring(0, tagIndex).trim();
                    if (firstPart.length() > 10 && firstPart.length() < 200)
                      summary = firstPart;
                  }
                }

                if (summary != null && !summary.isEmpty()) {
                  userMessage = "Query Execution Error:\n\n" + summary;
                } else {
                  userMessage = "The Oracle Fusion Cloud server encountered an error.\n\n" +
                      "This is usually temporary. Please:\n" +
                      "• Wait a few moments and try again\n" +
                      "• Contact your administrator if the problem persists";
                }
              } else if (lowerMessage.contains("sql") || lowerMessage.contains("syntax") ||
                  lowerMessage.contains("invalid") || lowerMessage.contains("table") ||
                  lowerMessage.contains("column")) {
                userMessage = "There is an error in your SQL query.\n\n";
              } else if (lowerMessage.contains("timeout") || lowerMessage.contains("timed out")) {
                userMessage = "The query took too long to execute.\n\n" +
                    "Please try:\n" +
                    "• Reducing the Max Rows limit\n" +
                    "• Adding more specific WHERE conditions\n" +
                    "• Simplifying your query";
              } else {
                // Generic error - show clean message without technical details
                if (rawMessage.length() < 200 && !rawMessage.contains("<") && !rawMessage.contains("{")) {
                  // The raw message is shown only when it is under 200 characters and contains
                  // neither '<' nor '{'; anything that looks like markup or JSON gets the generic
                  // text.
                  userMessage = "Query Execution Error:\n\n" + rawMessage;
                } else {
                  userMessage = "An unexpected error occurred while executing your query.\n\n" +
                      "Please try:\n" +
                      "• Checking your connection\n" +
                      "• Verifying your SQL query\n" +
                      "• Contacting your administrator if the problem persists\n\n" +
                      "Technical details have been logged for troubleshooting.";
                }
              }

              showError(userMessage);
              setStatus("Query failed");
            } finally {
              // Hide loading indicator and re-enable execute button
              btnExecute.setDisable(licenseService != null && licenseService.isTrialExpired());
              loadingIndicator.setVisible(false);
            }
          });
        }
      });
      // One daemon thread per execution, so a query still in flight does not block application
      // exit.
      executionThread.setDaemon(true);
      executionThread.setName("QueryExecutionThread");
      executionThread.start();
    });
  }

  /**
   * Repaints only when a range was set, so repeated clicks in the editor do not queue highlight
   * jobs.
   */
  private void clearExecutedHighlight() {
    try {
      if (executedRange != null) {
        executedRange = null;
        refreshHighlighting();
        LOG.debug("Cleared previous query highlight");
      }
    } catch (Exception e) {
      LOG.warn("Failed to clear previous query highlight", e);
    }
  }

  /**
   * Clears old query results to prepare for new results.
   * This is called when a new query is executed to avoid accumulating old data.
   */
  private void clearOldResults()
  {
    // Detaches the table from the old sorted view before clearing the underlying rows. Each step
    // is guarded so a failure is logged instead of stopping the new result from being displayed.
    try {
      // 1. Remove listeners/bindings from UI
      resultTable.setItems(FXCollections.observableArrayList());
      
      // 2. Clear local data models
      if (rows != null)
        rows.clear();
      
      // 3. Clear columns safely
      if (resultTable.getColumns() != null) {
        try {
          resultTable.getColumns().clear();
        } catch (Exception ce) {
          LOG.warn("Failed to clear columns list directly: {}", ce.getMessage());
        }
      }
      
      // 4. Reset metadata
      queryResult = null;
      lblRowCount.setText("0 rows");
      lblExecutionTime.setText("0 ms");
      
      LOG.debug("Old results successfully cleared and detached.");
    } catch (Exception e) {
      // Just log and move on, don't crash
      LOG.warn("General failure in clearOldResults: {}", e.getMessage());
    }
  }

  /**
   * Replaces characters inside comments and strings with spaces, preserving
   * offsets.
   */
  private static String maskCommentsAndStrings(String sql) {
    // Returns a same-length copy in which string and comment characters become spaces and line
    // breaks are kept. Example: "a -- x;\nb" loses its semicolon. An opening quote is blanked but
    // its closing quote is kept. A quote preceded by a backslash does not end the string, and a
    // doubled '' closes and reopens it, so the contents stay masked.
    if (sql == null)
      return null;
    int n = sql.length();
    StringBuilder sb = new StringBuilder(sql);
    boolean inString = false, inBlockComment = false, inLineComment = false;
    for (int i = 0; i < n; i++) {
      char ch = sql.charAt(i);
      if (inString) {
        if (ch == '\'' && (i == 0 || sql.charAt(i - 1) != '\\')) {
          inString = false;
        } else if (ch != '\n' && ch != '\r') {
          sb.setCharAt(i, ' ');
        }
        continue;
      }
      if (inBlockComment) {
        if (ch == '*' && i + 1 < n && sql.charAt(i + 1) == '/') {
          inBlockComment = false;
          sb.setCharAt(i, ' ');
          sb.setCharAt(i + 1, ' ');
          i++;
        } else if (ch != '\n' && ch != '\r') {
          sb.setCharAt(i, ' ');
        }
        continue;
      }
      if (inLineComment) {
        if (ch == '\n' || ch == '\r') {
          inLineComment = false;
        } else {
          sb.setCharAt(i, ' ');
        }
        continue;
      }
      if (ch == '\'') {
        inString = true;
        sb.setCharAt(i, ' ');
      } else if (ch == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
        inBlockComment = true;
        sb.setCharAt(i, ' ');
        sb.setCharAt(i + 1, ' ');
        i++;
      } else if (ch == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
        inLineComment = true;
        sb.setCharAt(i, ' ');
        sb.setCharAt(i + 1, ' ');
        i++;
      }
    }
    return sb.toString();
  }

  @FXML
  private void handleSave() {
    save();
  }

  /**
   * With a known file this overwrites it without a dialog; otherwise it falls back to save-as.
   */
  public final void save() {
    if (currentFile != null) {
      writeFile(currentFile);
    } else {
      saveAs();
    }
  }

  /**
   * Cancelling the chooser changes nothing. Only a successful write adopts the new file and tells
   * the owner its name for the tab title.
   */
  public final void saveAs() {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Fusion Studio");
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("SQL Files", "*.sql"));
    fileChooser.setInitialFileName("query.sql");

    File selectedFile = fileChooser.showSaveDialog(btnSave.getScene().getWindow());
    if (selectedFile != null) {
      // A failed write leaves the earlier file, name and status as they were.
      if (!writeFile(selectedFile))
        return;
      currentFile = selectedFile;
      setStatus("Query saved to " + selectedFile.getName());
      if (fileNameListener != null)
        fileNameListener.accept(selectedFile.getName());
    }
  }

  /**
   * Reads the whole file as UTF-8 and replaces the editor text. A read failure shows an error and
   * keeps the previous file and name.
   */
  public final void open() {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle("Fusion Studio");
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("SQL Files", "*.sql"));

    File selectedFile = fileChooser.showOpenDialog(btnSave.getScene().getWindow());
    if (selectedFile != null) {
      try {
        // replaceText fires the dirty listener, so dirty is reset to false only after the new text
        // is in place.
        String content = new String(Files.readAllBytes(selectedFile.toPath()), StandardCharsets.UTF_8);
        sqlEditor.replaceText(content);
        LOG.info("Loaded query from: {}", selectedFile.getAbsolutePath());
        // Reset dirty state after loading
        dirty = false;
        if (dirtyListener != null)
          dirtyListener.accept(false);
      } catch (Exception e) {
        LOG.error("Failed to load query", e);
        showError("Failed to open query: " + e.getMessage());
        return;
      }
      currentFile = selectedFile;
      setStatus("Opened " + selectedFile.getName());
      if (fileNameListener != null)
        fileNameListener.accept(selectedFile.getName());
    }
  }

  /**
   * Writes the editor text as UTF-8, replacing the file. Only a successful write clears the dirty
   * flag and returns true.
   */
  private boolean writeFile(File file) {
    // Files.write with no options creates the file or truncates an existing one.
    try {
      String content = sqlEditor.getText();
      Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
      LOG.info("Saved query to: {}", file.getAbsolutePath());
      // Mark as not dirty on successful save
      this.dirty = false;
      if (dirtyListener != null)
        dirtyListener.accept(false);
      setStatus("Saved successfully: " + file.getName());
      return true;
    } catch (Exception e) {
      LOG.error("Failed to save query", e);
      showError("Failed to save query: " + e.getMessage());
      return false;
    }
  }

  @FXML
  private void handleClear() {
    // Clearing the editor marks it dirty through the text listener; the reset to clean below must
    // come after it. The tab also forgets its file, so the next save asks for a path.
    sqlEditor.clear();
    resultTable.getColumns().clear();
    resultTable.setItems(FXCollections.observableArrayList());
    lblRowCount.setText("0 rows");
    lblExecutionTime.setText("0 ms");
    queryResult = null;
    
    // Reset current file and dirty state
    currentFile = null;
    this.dirty = false;
    if (dirtyListener != null)
      dirtyListener.accept(false);
      
    // Disable export button when results are cleared
    btnExport.setDisable(true);
    setStatus("Editor cleared");
  }

  @FXML
  private void handleFormat() {
    // Reformats the whole editor text with the PL/SQL dialect; failures leave the text untouched
    // and show the message in both the status and the error panel.
    try {
      String sql = sqlEditor.getText();
      if (sql == null || sql.trim().isEmpty()) {
        setStatus("No SQL to format");
        return;
      }

      // Use com.github.vertical_blank.sqlformatter library
      String formatted = SqlFormatter.of(Dialect.PlSql)
          .format(sql);
      // Replacing the text counts as an edit for the dirty flag. Spans are applied at once instead
      // of waiting for the debounced refresh.
      sqlEditor.replaceText(formatted);
      sqlEditor.setStyleSpans(0, computeStyleSpans(formatted));
      setStatus("SQL formatted successfully");
      LOG.info("SQL formatted successfully");
    } catch (Exception e) {
      LOG.error("Failed to format SQL", e);
      setStatus("Failed to format SQL: " + e.getMessage());
      showError("Failed to format SQL: " + e.getMessage());
    }
  }

  @FXML
  private void handleExportCSV() {
    // All three exports share exportWith for the empty-result check and the file chooser. Service
    // failures are reported through showError, which also replaces the grid with the error panel.
    exportWith("CSV", "*.csv", path -> {
      try {
        exportService.exportToCSV(queryResult, path, connectionName());
        showInfo("Export Successful", "Data exported to CSV successfully");
      } catch (Exception e) {
        showError(e.getMessage());
      }
    });
  }

  @FXML
  private void handleExportExcel() {
    exportWith("Excel", "*.xlsx", path -> {
      try {
        exportService.exportToExcel(queryResult, path, connectionName());
        showInfo("Export Successful", "Data exported to Excel successfully");
      } catch (Exception e) {
        showError(e.getMessage());
      }
    });
  }

  @FXML
  private void handleExportJSON() {
    exportWith("JSON", "*.json", path -> {
      try {
        exportService.exportToJSON(queryResult, path, connectionName());
        showInfo("Export Successful", "Data exported to JSON successfully");
      } catch (Exception e) {
        showError(e.getMessage());
      }
    });
  }

  /**
   * Warns and stops when there is no result. The pattern doubles as the chooser filter and the
   * default file name, so "*.csv" suggests query_results.csv.
   */
  private void exportWith(String format, String pattern, Consumer<Path> op) {
    if (queryResult == null) {
      showWarning("No Data", "No query results to export");
      return;
    }
    FileChooser fc = new FileChooser();
    fc.setTitle("Fusion Studio");
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(format + " Files", pattern));
    fc.setInitialFileName("query_results" + pattern.replace("*", ""));
    File f = fc.showSaveDialog(btnExport.getScene().getWindow());
    if (f != null) {
      op.accept(f.toPath());
      setStatus("Exported to " + format);
    }
  }

  private String connectionName() {
    return connection != null ? connection.getName() : "Unknown";
  }

  private void setStatus(String msg) {
    if (statusListener != null)
      statusListener.accept(msg);
  }

  private static void showInfo(String header, String content) {
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.setTitle("Fusion Studio");
    alert.setHeaderText(header);
    alert.setContentText(content);
    alert.showAndWait();
  }

  private static void showWarning(String header, String content) {
    Alert alert = new Alert(Alert.AlertType.WARNING);
    alert.setTitle("Fusion Studio");
    alert.setHeaderText(header);
    alert.setContentText(content);
    alert.showAndWait();
  }

  /**
   * Safe to call from any thread, since it is queued with runLater. It hides the grid, shows the
   * message in the error label, resets the counters, disables export, and replaces the items with
   * a fresh list because the sorted view cannot be cleared directly.
   */
  private void showError(String msg) {
    Platform.runLater(() -> {
      resultTable.setVisible(false);
      resultTable.setManaged(false);
      
      lblErrorDisplay.setText("Error: " + msg);
      lblErrorDisplay.setVisible(true);
      lblErrorDisplay.setManaged(true);
      lblErrorDisplay.setStyle("-fx-background-color: #F8D7DA; -fx-text-fill: #721C24; -fx-padding: 15; -fx-border-color: #F5C6CB; -fx-border-width: 1; -fx-border-radius: 4; -fx-background-radius: 4; -fx-font-size: 13px;");
      
      // Clear table data; after a result the items are the read-only sorted view, so a new list
      // takes their place.
      resultTable.setItems(FXCollections.observableArrayList());
      
      resultTable.getColumns().clear();
      lblRowCount.setText("0 rows");
      lblExecutionTime.setText("0 ms");
      btnExport.setDisable(true);
    });
  }

  @FXML
  private void handleZoomIn() {
    // Bounds are checked before the step, so a size just under the limit can step past it by 1.
    if (fontSize < 24) {
      fontSize += 2;
      applyFontSize();
      LOG.debug("Zoomed in to font size: {}", fontSize);
    }
  }

  @FXML
  private void handleZoomOut() {
    if (fontSize > 8) {
      fontSize -= 2;
      applyFontSize();
      LOG.debug("Zoomed out to font size: {}", fontSize);
    }
  }

  @FXML
  private void handleZoomReset() {
    fontSize = 13; // Default font size
    applyFontSize();
    LOG.debug("Reset font size to: {}", fontSize);
  }

  /**
   * Replaces the editor's entire inline style, so any other inline style on the editor would be
   * dropped here.
   */
  private void applyFontSize() {
    sqlEditor.setStyle("-fx-font-size: " + fontSize + "px;");
  }

  /**
   * Manually sort the table column using SortedList comparator
   */
  private void sortColumn(TableColumn<Map<String, Object>, String> col, TableColumn.SortType type, Label sortAsc,
      Label sortDesc) {
    // Sorts by the clicked column's title, which is the result column name used as the row-map
    // key. Icons on all columns lose the active class first, and then only the pressed one regains
    // it. Does nothing before the first result.
    if (sortedRows == null)
      return;
    
    String key = columnTitle(col);
    LOG.debug("Applying manual sort: {} to column {}", type, key);

    // Clear active class from all labels
    for (TableColumn<?, ?> column : resultTable.getColumns()) {
      if (column.getGraphic() instanceof HBox) {
        for (Node child : ((HBox) column.getGraphic()).getChildren()) {
          if (child instanceof HBox) {
            for (Node sub : ((HBox) child).getChildren())
              sub.getStyleClass().remove("sort-icon-active");
          }
        }
      }
    }

    // Always clear any native TableView sorting
    resultTable.getSortOrder().clear();

    // direction flips every comparison, so nulls sort first in ascending order and last in
    // descending order.
    int direction = (type == TableColumn.SortType.ASCENDING) ? 1 : -1;

    Comparator<Map<String, Object>> comparator = (m1, m2) -> {
      Object v1 = m1.get(key);
      Object v2 = m2.get(key);
      
      if (v1 == null && v2 == null)
        return 0;
      if (v1 == null)
        return -1 * direction;
      if (v2 == null)
        return 1 * direction;

      String s1 = v1.toString();
      String s2 = v2.toString();
      
      // Values are compared as numbers after removing dollar signs and commas, so "$1,200" sorts
      // above "950". If either side fails to parse, both are compared as text ignoring case.
      try {
        String c1 = s1.replaceAll("[$,]", "");
        String c2 = s2.replaceAll("[$,]", "");
        return Double.compare(Double.parseDouble(c1), Double.parseDouble(c2)) * direction;
      } catch (NumberFormatException e) {
        return s1.compareToIgnoreCase(s2) * direction;
      }
    };

    sortedRows.setComparator(comparator);

    if (type == TableColumn.SortType.ASCENDING)
      sortAsc.getStyleClass().add("sort-icon-active");
    else
      sortDesc.getStyleClass().add("sort-icon-active");
    
    resultTable.refresh();
  }

  /**
   * Find functionality - searches within query (Ctrl+F)
   */
  @FXML
  public void handleFind()
  {
    // If Replace is open, close it so we only show Find
    if (replaceRow.isVisible())
      toggleReplace();

    // Opening Find collapses the replace row, prefills the box from the editor selection and
    // searches at once; the text change also schedules the debounced search.
    searchPanel.setVisible(true);
    searchPanel.setManaged(true);

    // Auto-populate with selected text
    String selected = sqlEditor.getSelectedText();
    if (selected != null && !selected.isEmpty())
      txtFind.setText(selected);

    txtFind.requestFocus();
    txtFind.selectAll();
    runSearch();
  }

  /**
   * Like handleFind but keeps the replace row open and leaves focus in the replace box, with its
   * text selected for overtyping.
   */
  @FXML
  public void handleReplace()
  {
    // Make sure the replace row is shown
    if (!replaceRow.isVisible())
      toggleReplace();

    searchPanel.setVisible(true);
    searchPanel.setManaged(true);

    String selected = sqlEditor.getSelectedText();
    if (selected != null && !selected.isEmpty())
      txtFind.setText(selected);
    txtFind.requestFocus();
    txtFind.selectAll();
    runSearch();

    // Auto-focus replace field
    txtReplace.requestFocus();
    txtReplace.selectAll();
  }

  /**
   * Closing the panel collapses the replace row, forgets all hits and repaints at once on the FX
   * thread, so the hit styling disappears immediately.
   */
  @FXML
  private void hideSearchPanel()
  {
    // Ensure we return to collapsed state when closed
    if (replaceRow.isVisible())
      toggleReplace();

    searchPanel.setVisible(false);
    searchPanel.setManaged(false);
    
    // Clean up matches
    sqlEditor.requestFocus();
    matches.clear();
    currentMatch = -1;
    
    // Clear highlights
    sqlEditor.setStyleSpans(0, computeStyleSpans(sqlEditor.getText()));
  }

  @FXML
  private void toggleReplace()
  {
    // The expanded class on the icon mirrors the row's visibility and is never added twice.
    boolean show = !replaceRow.isVisible();
    replaceRow.setVisible(show);
    replaceRow.setManaged(show);

    // Toggle the icon's expanded style
    if (show) {
      if (!iconToggleReplace.getStyleClass().contains("expanded"))
        iconToggleReplace.getStyleClass().add("expanded");
    } else {
      iconToggleReplace.getStyleClass().remove("expanded");
    }
  }

  @FXML
  private void handleClearFilter()
  {
    if (txtFilter != null)
      txtFilter.clear();
  }

  /**
   * Searches the find text literally, with optional case-insensitivity and optional word
   * boundaries; Matcher.find yields hits in ascending order with no overlaps. An empty find text
   * just leaves no matches.
   */
  private void runSearch()
  {
    String findText = txtFind.getText();
    matches.clear();
    
    if (findText != null && !findText.isEmpty()) {
      String text = sqlEditor.getText(); // Full text snapshot
      boolean caseSensitive = btnCaseSensitive.isSelected();
      boolean wholeWord = btnWholeWord.isSelected();

      int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
      // Pattern.quote makes regex characters in the find text match literally, so "a.b" does not
      // match "axb".
      String patternStr = Pattern.quote(findText);
      if (wholeWord)
        patternStr = "\\b" + patternStr + "\\b";

      try {
        Pattern p = Pattern.compile(patternStr, flags);
        Matcher m = p.matcher(text);
        
        while (m.find())
          matches.add(new IndexRange(m.start(), m.end()));
          
      } catch (Exception e) {
        LOG.error("Invalid search pattern: {}", patternStr);
      }
    }

    // Reset current match index logic
    if (matches.isEmpty()) {
      // A previous current index is kept if it is still in range; otherwise the search restarts at
      // the first hit. Example: with 3 new hits and an old index of 4, the current hit becomes
      // index 0.
      currentMatch = -1;
    } else if (currentMatch >= matches.size()) {
      currentMatch = 0;
    } else if (currentMatch < 0 && !matches.isEmpty()) {
      currentMatch = 0; 
    }

    updateSearchCount();
  }

  /**
   * Shows the position counting from 1, for example "2 of 5", or "No results", which also resets
   * currentMatch.
   */
  private void updateSearchCount() {
    int total = matches.size();
    if (total == 0) {
      lblSearchCount.setText("No results");
      currentMatch = -1;
    } else {
      lblSearchCount.setText((currentMatch + 1) + " of " + total);
    }
  }

  /**
   * Synchronizes syntax highlighting with current Search and Executed query state.
   */
  final void refreshHighlighting() {
    // Computes spans from a text snapshot on the highlight thread and applies them only if the
    // editor still holds that exact text, so stale spans never land on newer text. Empty text is
    // applied at once. After dispose the executor is null and nothing is scheduled.
    if (sqlEditor == null) return;
    final String text = sqlEditor.getText();
    if (text == null || text.isEmpty()) {
      sqlEditor.setStyleSpans(0, computeStyleSpans(""));
      return;
    }

    if (highlightExecutor != null && !highlightExecutor.isShutdown()) {
      highlightExecutor.submit(() -> {
        try {
          StyleSpans<Collection<String>> spans = computeStyleSpans(text);
          Platform.runLater(() -> {
            // A text that changed meanwhile is skipped; its own change stream schedules a fresh
            // refresh.
            if (sqlEditor.getText().equals(text))
              sqlEditor.setStyleSpans(0, spans);
          });
        } catch (Exception e) {
          LOG.error("Error in background syntax highlighting", e);
        }
      });
    }
  }

  /**
   * Wraps to the first hit after the last, noting the wrap in the status. Example: with 5 hits,
   * current 4 becomes 0. From -1 it simply becomes 0.
   */
  @FXML
  private void findNext()
  {
    if (matches.isEmpty())
      return;

    int old = currentMatch;
    int newMatch = (currentMatch + 1) % matches.size();
    if (newMatch < old)
      setStatus("Search wrapped to top");
    currentMatch = newMatch;
    
    moveToCurrentMatch();
    updateSearchCount();
    refreshHighlighting();
  }

  @FXML
  private void findPrevious()
  {
    if (matches.isEmpty())
      return;
      
    int old = currentMatch;
    // Adding the hit count before the modulo keeps the index non-negative: with 5 hits, current 0
    // becomes 4 and the status reports the wrap.
    int newMatch = (currentMatch - 1 + matches.size()) % matches.size();
    if (newMatch > old)
      setStatus("Search wrapped to bottom");
    currentMatch = newMatch;
    
    moveToCurrentMatch();
    updateSearchCount();
    refreshHighlighting();
  }

  private void moveToCurrentMatch()
  {
    // Only the caret moves, and the view scrolls to it; the hit is marked by styling, not by a
    // selection.
    if (currentMatch >= 0 && currentMatch < matches.size()) {
      IndexRange r = matches.get(currentMatch);
      sqlEditor.moveTo(r.getStart());
      sqlEditor.requestFollowCaret();
      // No selection reset! Just move caret. Highlight is strictly visual.
    }
  }

  /**
   * Replaces the current hit, first choosing one through findNext if there is none, and then moves
   * to the next hit after the inserted text.
   */
  @FXML
  private void handleReplaceAction()
  {
    if (currentMatch < 0 || matches.isEmpty()) {
      findNext(); 
      if (currentMatch < 0)
        return;
    }
    
    IndexRange r = matches.get(currentMatch);
    String replacement = txtReplace.getText();
    
    sqlEditor.replaceText(r.getStart(), r.getEnd(), replacement);

    // The new text is searched at once, and findNext goes to the first match after the
    // replacement, whether or not the replacement itself matches; the debounced re-search keeps it.
    runSearch();
    // currentMatch is set just before the first hit starting at or after the inserted text, so
    // findNext lands on it. Example: "a a a", replacing the first a with "bb", gives hits at 3 and
    // 5; none start before 2, so the index becomes -1 and findNext picks the hit at 3.
    int next = r.getStart() + replacement.length();
    currentMatch = (int) matches.stream().filter(m -> m.getStart() < next).count() - 1;
    if (!matches.isEmpty())
      findNext();
  }

  /**
   * Replaces every stored hit in one editor edit; the stored hits come from the last search of the
   * current text.
   */
  @FXML
  private void handleReplaceAllAction()
  {
    if (matches.isEmpty())
      return;
    String replacement = txtReplace.getText();
    String contents = sqlEditor.getText();
    StringBuilder sb = new StringBuilder(contents);
    
    // Replace from last to first to preserve indices
    List<IndexRange> reversed = new ArrayList<>(matches);
    // Working from the last hit back keeps earlier offsets valid even when the replacement has a
    // different length.
    Collections.reverse(reversed);
    
    for (IndexRange r : reversed)
      sb.replace(r.getStart(), r.getEnd(), replacement);
    
    // One replaceText call, so the whole change arrives as a single text change for the listeners.
    sqlEditor.replaceText(sb.toString());
    setStatus("Replaced " + reversed.size() + " occurrences (Atomic)");
  }

  /**
   * Cleanup method to remove listeners and resources when controller is no longer needed.
   * This prevents memory leaks and ensures proper resource release when tabs or windows close.
   */
  public final void dispose()
  {
    // Releases the tab's resources in a fixed order, each step in its own try so one failure does
    // not skip the rest. The controller cannot be used afterwards, since sqlEditor becomes null.
    LOG.debug("Cleaning up QueryEditorController for connection: {}",
        connection != null ? connection.getName() : "Unknown");

    // 1) Unsubscribe reactive syntax highlighting
    try {
      if (highlightSubscription != null) {
        highlightSubscription.unsubscribe();
        highlightSubscription = null;
        LOG.debug("Highlighting subscription unsubscribed.");
      }
    } catch (Exception e) {
      LOG.error("Error unsubscribing highlighting: {}", e.getMessage());
    }

    // 2) Stop search debounce timer
    try {
      if (searchDebounce != null) {
        searchDebounce.stop();
        searchDebounce = null;
      }
    } catch (Exception e) {
      LOG.error("Error stopping search debounce: {}", e.getMessage());
    }

    // 3) Remove listeners
    try {
      if (this.sqlEditor != null && editorTextListener != null) {
        sqlEditor.textProperty().removeListener(editorTextListener);
        LOG.debug("Editor text listener removed.");
      }
      
      if (txtFind != null && findTextListener != null) {
        txtFind.textProperty().removeListener(findTextListener);
        LOG.debug("Find text listener removed.");
      }

      // Removes the scene-wide Escape filter; without this it would keep this controller reachable
      // from the scene.
      if (escapeFilterScene != null)
        escapeFilterScene.removeEventFilter(KeyEvent.KEY_PRESSED, escapeFilter);
    } catch (Exception e) {
      LOG.error("Error removing listeners: {}", e.getMessage());
    }

    // 4) Clear query results (tables, labels, data)
    try {
      clearOldResults(); 
      LOG.debug("Query results cleared during cleanup.");
    } catch (Exception e) {
      LOG.error("Error clearing results during cleanup: {}", e.getMessage());
    }

    // 5) clean up large objects
    try {
      if (sqlEditor != null) {
        // Emptying the editor happens after the highlight subscription is gone, so it does not
        // queue highlighting work.
        sqlEditor.replaceText("");
        sqlEditor = null;
      }
    } catch (Exception e) {
      LOG.error("Error clearing editor text: {}", e.getMessage());
    }
    try {
      if (this.autoCompletePopup != null) {
        autoCompletePopup.hide();
        autoCompletePopup = null;
      }
    } catch (Exception e) {
      LOG.error("Error hiding autocomplete popup: {}", e.getMessage());
    }
    try {
      if (highlightExecutor != null) {
        // shutdownNow interrupts a running highlight job and drops queued ones; nulling the field
        // makes refreshHighlighting a no-op from now on.
        highlightExecutor.shutdownNow();
        highlightExecutor = null;
        LOG.debug("Highlight executor shutdown.");
      }
    } catch (Exception e) {
      LOG.error("Error shutting down executor: {}", e.getMessage());
    }
    try {
      if (parameterValues != null)
        parameterValues.clear();
    } catch (Exception e) {
      LOG.error("Error clearing parameter values during cleanup: {}", e.getMessage());
    }
    // The callbacks are dropped last, so the owner can still receive the status and dirty events
    // produced by the steps above.
    this.lastQuery = null;
    this.connection = null;
    this.reportService = null;
    this.exportService = null;
    this.statusListener = null;
    this.fileNameListener = null;
    this.dirtyListener = null;

    LOG.info("QueryEditorController cleanup complete");
  }
}
