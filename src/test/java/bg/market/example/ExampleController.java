package bg.market.example;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.math.BigDecimal;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** The host's own writes: items and categories by id. */
@RestController
@Transactional
public class ExampleController {

    /** An item as it is written and read; the photo travels as base64. */
    public record ItemBody(String name, BigDecimal price, byte[] photo, UUID categoryId, Set<UUID> extraCategoryIds) {}

    public record CategoryBody(String name) {}

    @PersistenceContext
    private EntityManager entityManager;

    @PutMapping("/items/{id}")
    public ItemBody putItem(@PathVariable("id") UUID id, @RequestBody ItemBody body) {
        Item found = entityManager.find(Item.class, id);
        Item item = found == null ? new Item(id) : found;
        item.setName(body.name());
        item.setPrice(body.price());
        item.setPhoto(body.photo());
        item.setCategory(body.categoryId() == null ? null : entityManager.getReference(Category.class, body.categoryId()));
        Set<UUID> extras = body.extraCategoryIds() == null ? Set.of() : body.extraCategoryIds();
        if (!extras.equals(view(item).extraCategoryIds())) {
            item.getExtraCategories().clear();
            extras.forEach(extra -> item.getExtraCategories().add(entityManager.getReference(Category.class, extra)));
        }
        if (found == null) {
            entityManager.persist(item);
        }
        return view(item);
    }

    @GetMapping("/items/{id}")
    public ResponseEntity<ItemBody> getItem(@PathVariable("id") UUID id) {
        Item item = entityManager.find(Item.class, id);
        return item == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(view(item));
    }

    @DeleteMapping("/items/{id}")
    public void deleteItem(@PathVariable("id") UUID id) {
        Item item = entityManager.find(Item.class, id);
        if (item != null) {
            entityManager.remove(item);
        }
    }

    @PutMapping("/categories/{id}")
    public CategoryBody putCategory(@PathVariable("id") UUID id, @RequestBody CategoryBody body) {
        Category category = entityManager.find(Category.class, id);
        if (category == null) {
            entityManager.persist(new Category(id, body.name()));
        } else {
            category.setName(body.name());
        }
        return body;
    }

    /** The defaults a service loads at start. */
    public void loadDefaults() {
        if (entityManager.createQuery("SELECT COUNT(c) FROM Category c WHERE c.name = 'General'", Long.class)
                .getSingleResult() == 0) {
            entityManager.persist(new Category(UUID.randomUUID(), "General"));
        }
    }

    private static ItemBody view(Item item) {
        Set<UUID> extras = new TreeSet<>();
        item.getExtraCategories().forEach(extra -> extras.add(extra.getId()));
        return new ItemBody(item.getName(), item.getPrice(), item.getPhoto(),
                item.getCategory() == null ? null : item.getCategory().getId(), extras);
    }
}
