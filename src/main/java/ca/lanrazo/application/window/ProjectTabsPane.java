package ca.lanrazo.application.window;

import ca.lanrazo.application.controller.MainController;
import ca.lanrazo.application.service.ProjectContext;
import ca.lanrazo.application.service.ProjectTabManager;

import javafx.application.Platform;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Tab strip for multiple open projects, with a "+" tab that creates a new project.
 */
public final class ProjectTabsPane {

    private final MainController controller;
    private final TabPane tabs;

    public ProjectTabsPane(MainController controller) {
        this.controller = controller;
        this.tabs = createProjectTabPane();
    }

    public TabPane getNode() {
        return tabs;
    }

    private TabPane createProjectTabPane() {
        TabPane pane = new TabPane();
        pane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        pane.getStyleClass().add("project-tabs");

        ProjectTabManager projectTabManager = controller.getProjectTabManager();

        // The "+" tab is never closable, and new project tabs are always inserted before it, so it
        // stays last.
        Tab addTab = new Tab("+");
        addTab.setClosable(false);
        addTab.getStyleClass().add("add-project-tab");
        pane.getTabs().add(addTab);

        pane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            // Selecting "+" creates a project instead of showing content; the selection also falls
            // onto "+" when the last project tab closes, which creates nothing. Unless the new
            // project's tab took it, the selection then leaves "+" for the previous tab, or for
            // none. Tabs whose user data is not a ProjectContext change nothing.
            if (newTab == addTab) {
                if (oldTab == null || pane.getTabs().contains(oldTab)) {
                    controller.fileActions().onNew();
                }
                Platform.runLater(() -> {
                    if (pane.getSelectionModel().getSelectedItem() != addTab) {
                        return;
                    }
                    if (pane.getTabs().contains(oldTab)) {
                        pane.getSelectionModel().select(oldTab);
                    } else {
                        pane.getSelectionModel().clearSelection();
                    }
                });
            } else if (newTab != null) {
                Object userData = newTab.getUserData();
                if (userData instanceof ProjectContext ctx) {
                    projectTabManager.setActive(ctx);
                }
            }
        });

        projectTabManager.setOnProjectAdded(ctx -> Platform.runLater(() -> {
            Tab tab = createProjectTab(ctx.getTabTitle());
            tab.setUserData(ctx);
            // The title is rebuilt from getTabTitle whenever the name or the dirty flag changes.
            ctx.getDisplayName().addListener((o, oldName, newName) -> tab.setText(ctx.getTabTitle()));
            ctx.getDirty().addListener((o, old, dirty) -> tab.setText(ctx.getTabTitle()));
            // With two project tabs plus "+", size is 3, so the new tab goes in at index 2, just
            // before "+".
            int insertIndex = pane.getTabs().size() - 1;
            pane.getTabs().add(insertIndex, tab);
            pane.getSelectionModel().select(tab);
        }));

        projectTabManager.setOnProjectRemoved(ctx -> Platform.runLater(() ->
                pane.getTabs().removeIf(tab -> ctx.equals(tab.getUserData()))));

        projectTabManager.getActiveProject().addListener((obs, oldCtx, newCtx) -> {
            // A null active project leaves the current tab selection as it is.
            if (newCtx == null) {
                return;
            }
            Platform.runLater(() -> {
                // A select queued for a project that is no longer active would re-activate it.
                if (newCtx != projectTabManager.getActiveProject().get()) {
                    return;
                }
                for (Tab tab : pane.getTabs()) {
                    if (newCtx.equals(tab.getUserData())) {
                        pane.getSelectionModel().select(tab);
                        return;
                    }
                }
            });
        });

        return pane;
    }

    private Tab createProjectTab(String title) {
        Tab tab = new Tab(title);
        tab.setOnCloseRequest(e -> {
            Object userData = tab.getUserData();
            if (userData instanceof ProjectContext ctx && !controller.getProjectTabManager().close(ctx)) {
                // Consuming the event keeps the tab open when the manager refuses to close the
                // project.
                e.consume();
            }
        });
        return tab;
    }
}
