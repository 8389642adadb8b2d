package host.ao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.ao.impl.AbstractCachedPluginSettingRepository;
import com.velnezo.model.AbstractPluginEntity;
import host.service.HostTransactionTemplate;
import java.util.List;
import lombok.Getter;
import lombok.Setter;
import org.junit.jupiter.api.Test;

class H2ActiveObjectsTest {
    private final Database db = new Database("jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
    private final H2ActiveObjects ao = new H2ActiveObjects(db, "AO_TEST_");

    @EntityType("NOTE")
    @Getter
    @Setter
    public static class Note extends AbstractPluginEntity {
        private String tag;
        private String text;
    }

    static class Notes extends AbstractCachedPluginSettingRepository<Note> {
        Notes(ActiveObjects ao, TransactionTemplate transactions) {
            super(ao, null, transactions);
        }
    }

    @Test
    void savedModelReadsBackByIdAndTagWithItsTypeAndDeleteRemovesIt() {
        ao.migrate(PluginSettingEntity.class);
        Notes notes = new Notes(ao, new HostTransactionTemplate(db));
        Note note = new Note();
        note.setTag("DEV");
        note.setText("hello");
        Integer id = notes.save(note).getId();

        assertEquals("hello", notes.get(id).getText());
        assertEquals(List.of(id), notes.getByTag("DEV").stream().map(Note::getId).toList());
        assertEquals("NOTE", ao.get(PluginSettingEntity.class, id).getType());
        notes.delete(id);
        assertNull(notes.get(id));
        assertTrue(notes.getByTag("DEV").isEmpty());
        assertNull(ao.get(PluginSettingEntity.class, id));
    }
}
